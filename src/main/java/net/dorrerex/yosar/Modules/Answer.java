/*
 * Holds a single answer record: a question id paired with the chosen answer value, both nullable
 * Integers that Gson maps to and from the JSON keys questionId and answer, with setters to change
 * either after construction.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

public class Answer {

    @SerializedName("questionId")
    private Integer questionId;
    @SerializedName("answer")
    private Integer answer;

    /**
     * Either argument may be null; toString then prints the word null in its place.
     */
    public Answer(Integer questionId, Integer answer){
        this.questionId = questionId;
        this.answer = answer;
    }

    public Integer getAnswer() {
        return answer;
    }

    public Integer getQuestionId() {
        return questionId;
    }

    public void setAnswer(Integer answer) {
        this.answer = answer;
    }

    public void setQuestionId(Integer questionId) {
        this.questionId = questionId;
    }

    @Override
    public String toString() {
        // A null question id or answer prints as "null". For example, questionId 3 with answer 2 gives
        // "questionId: 3\n answer: 2\n".
        if(answer != null)
            return "questionId: "+ questionId +"\n answer: "+ answer.toString() + "\n";
        else
            return "questionId: "+ questionId +"\n answer: "+ "null" + "\n";
    }

}
