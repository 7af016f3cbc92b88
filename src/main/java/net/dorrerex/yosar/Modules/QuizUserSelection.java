/*
 * Display record for one quiz question. It keeps a title, a thumbnail and two option numbers (the
 * user's and the correct one), and turns each number into a letter. Numbers 0 to 4 map to A to E,
 * and null maps to "--". The constructor and both Int setters apply this same mapping, so the
 * letter follows the number whenever the number is set through them. The String setters change
 * only the letter.
 */
package net.dorrerex.yosar.Modules;

public class QuizUserSelection  {
    private String questionsTitle , userSelection , questionThumbnail,correctOptionString;
    private Integer userSelectionInt,correctOptionInt;

    /**
     * Sets both numbers and derives both letters in one pass. For example, userSelectionInt 2 and
     * correctOptionInt 0 give userSelection "C" and correctOptionString "A". A number outside 0 to
     * 4, such as 5, matches no case and leaves that letter null.
     */
    public QuizUserSelection(String questionsTitle, Integer userSelectionInt, Integer correctOptionInt, String questionThumbnail) {
        this.questionsTitle = questionsTitle;
        this.userSelectionInt = userSelectionInt;
        this.questionThumbnail=questionThumbnail;
        this.correctOptionInt=correctOptionInt;
        // A null number is shown as "--" instead of leaving the letter null.
        if (userSelectionInt==null){
            this.userSelection="--";
        }
        else {
            switch (userSelectionInt){
                case 0 :
                    this.userSelection="A";
                    break;
                case 1 :
                    this.userSelection="B";
                    break;
                case 2 :
                    this.userSelection="C";
                    break;
                case 3 :
                    this.userSelection="D";
                    break;
                case 4 :
                    this.userSelection="E";
                    break;
            }
        }
        // Reads the field assigned just above, which holds the correctOptionInt argument, so this
        // mapping behaves the same as the one for the user's choice.
        if (this.correctOptionInt==null){
            this.correctOptionString="--";
        }
        else {
            switch (this.correctOptionInt){
                case 0 :
                    this.correctOptionString="A";
                    break;
                case 1 :
                    this.correctOptionString="B";
                    break;
                case 2 :
                    this.correctOptionString="C";
                    break;
                case 3 :
                    this.correctOptionString="D";
                    break;
                case 4 :
                    this.correctOptionString="E";
                    break;
            }
        }
    }

    public Integer getCorrectOptionInt() {
        return correctOptionInt;
    }

    public String getCorrectOptionString() {
        return correctOptionString;
    }

    public String getQuestionThumbnail() {
        return questionThumbnail;
    }

    public String getQuestionsTitle() {
        return questionsTitle;
    }

    public String getUserSelection() {
        return userSelection;
    }

    public Integer getUserSelectionInt() {
        return userSelectionInt;
    }

    /**
     * Keeps the letter in step with the number, using the constructor's mapping. A number outside
     * 0 to 4 matches no case, so correctOptionString keeps whatever letter it held before.
     */
    public void setCorrectOptionInt(Integer correctOptionInt) {
        this.correctOptionInt = correctOptionInt;
        if (correctOptionInt==null){
            this.correctOptionString="--";
        }
        else {
            switch (correctOptionInt){
                case 0 :
                    this.correctOptionString="A";
                    break;
                case 1 :
                    this.correctOptionString="B";
                    break;
                case 2 :
                    this.correctOptionString="C";
                    break;
                case 3 :
                    this.correctOptionString="D";
                    break;
                case 4 :
                    this.correctOptionString="E";
                    break;
            }
        }
    }

    /**
     * Sets only the letter and leaves correctOptionInt unchanged, so the two can disagree
     * afterwards.
     */
    public void setCorrectOptionString(String correctOptionString) {
        this.correctOptionString = correctOptionString;
    }

    public void setQuestionThumbnail(String questionThumbnail) {
        this.questionThumbnail = questionThumbnail;
    }

    public void setQuestionsTitle(String questionsTitle) {
        this.questionsTitle = questionsTitle;
    }

    /**
     * Sets only the letter and leaves userSelectionInt unchanged, so the two can disagree
     * afterwards.
     */
    public void setUserSelection(String userSelection) {
        this.userSelection = userSelection;
    }

    /**
     * Same mapping as the constructor: null becomes "--" and 0 to 4 become A to E. Any other
     * number leaves the previous userSelection in place.
     */
    public void setUserSelectionInt(Integer userSelectionInt) {
        this.userSelectionInt = userSelectionInt;
        if (userSelectionInt==null){
            this.userSelection="--";
        }
        else {
            switch (userSelectionInt){
                case 0 :
                    this.userSelection="A";
                    break;
                case 1 :
                    this.userSelection="B";
                    break;
                case 2 :
                    this.userSelection="C";
                    break;
                case 3 :
                    this.userSelection="D";
                    break;
                case 4 :
                    this.userSelection="E";
                    break;
            }
        }
    }

    /**
     * Builds a multi-line debug text of the title, numeric selection, selection letter and
     * thumbnail. The correct option is not included.
     */
    @Override
    public String toString() {
        // The branch avoids calling toString on a null userSelectionInt. In that case the word
        // null is printed in its place.
        if (userSelectionInt!=null){
            return "\nquestionTitle: "+questionsTitle+"\n selectionInt: "+userSelectionInt.toString()+"\nuserSelectionString: "+userSelection+"\nthumbnail: "+questionThumbnail;
        }
        else {
            return "\nquestionTitle: "+questionsTitle+"\n selectionInt: "+null+"\nuserSelectionString: "+userSelection+"\nthumbnail: "+questionThumbnail;
        }
    }
}
