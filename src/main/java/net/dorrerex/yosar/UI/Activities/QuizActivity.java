/*
 * Runs one timed quiz session: a welcome panel with a start button, then one question image at a
 * time with five radio options, then a summary list of the user's choices, then submission and a
 * results screen. Start requests a quiz from the API, fills quizQAs and starts a countdown. Prev
 * and next move a 1-based questionIndex and record the choice for the question being left into two
 * parallel lists: answers for the server and userSelections for the summary. The summary opens
 * from next on the last question or when the timer ends, and its rows can be edited through a
 * popup menu. Submitting posts answers, then loadResults fetches the scored quiz and rewrites the
 * welcome text, after which the start button closes the activity.
 */
package net.dorrerex.yosar.UI.Activities;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.paperdb.Paper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrerex.yosar.API.APIInterface;
import net.dorrerex.yosar.API.RetrofitClient;
import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Common.LocaleHelper;
import net.dorrerex.yosar.Modules.Answer;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.Quiz2;
import net.dorrerex.yosar.Modules.QuizUserSelection;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.adapters.UserSelectionsAdapter;
import net.dorrerex.yosar.fragments.QuizDetailsFragment;

import retrofit2.Call;
import retrofit2.Response;

public class QuizActivity extends AppCompatActivity {

    /**
     * Two top-level panels, with one visible at a time: welcome before start and again for
     * results, questions in between.
     */
    private View welcomeViews,questionViews;
    /**
     * Created lazily by showLoading and showSending and then reused; the loading dialog covers
     * startQuiz, the sending one covers submit and the results request that follows.
     */
    private ProgressDialog loadingDialog,sendingDialog;
    private APIInterface apiService;
    private Button startButton,detailButton;
    private TextView welcomeText,timerText,submitView,questionNumberText;
    private SharedPreferences userPrefs;
    /**
     * Questions of the running quiz in server order; entry k is question k+1 on screen.
     */
    private List<Quiz2.QuizData.QuizQA> quizQAs;
    /**
     * Filled by loadResults with the scored questions; being static, it belongs to the class
     * rather than to this screen instance.
     */
    public static List<Quiz2.QuizData.QuizQA> quizQAList;
    private RecyclerView userSelectionsList;
    /**
     * Parallel to answers: entry k describes question k+1 for the summary list, with its label,
     * chosen index, correct option and image path. Both lists grow together one entry at a time,
     * appended only for the furthest question reached, so positions line up with question numbers.
     */
    public List<QuizUserSelection> userSelections;
    private UserSelectionsAdapter selectionAdapter;
    private LinearLayout questionAndOptionsView;
    private Quiz2.QuizData.QuizQA.QuizQuestion previousQuestion;
    private Quiz2.QuizData.QuizQA.QuizQuestion currentQuestion;
    /**
     * questionIndex is 1-based (1 to totalQuestions) and names the question on screen;
     * totalQuestions also sets the seek bar maximum.
     */
    private int questionIndex,totalQuestions;
    String userName;
    private RadioButton firstOption,secondOption,thirdOption,fourthOption,fifthOption;
    /**
     * Milliseconds left on the countdown; it starts at 6,000,000 ms, which is 100 minutes, and is
     * overwritten on each tick.
     */
    private long timeLeft = 6000000;
    private boolean timerRunning;
    private PhotoView questionImage;
    private CountDownTimer timer;
    private MediaPlayer timeOutSound;
    private SeekBar progressSeekBar;
    private ProgressBar imageProgressBar;
    /**
     * Set when time runs out or results arrive; afterwards the start button closes the screen and
     * summary rows can no longer be edited.
     */
    private boolean quizFinished = false;
    private Integer quizId;
    private String currentLabel,totalLabel,progressLabel;
    private RadioGroup optionsGroup;
    private Answer currentAnswer;
    /**
     * Sent to the server as is; entry k holds question k+1's id and the chosen option index 0 to
     * 4, or null for no choice.
     */
    private List<Answer> answers;
    private QuizUserSelection currentSelection;
    /**
     * Text of the back-press confirmation; it switches to a second message once the summary opens
     * and back to the first after a successful submit.
     */
    private String closeDialogMessage;

    /**
     * Checks exactly one of the five radio buttons for an index 0 to 4 and unchecks the others;
     * null clears the whole group, and any other number leaves the buttons as they are. Used to
     * restore a stored answer when moving between questions.
     */
    private void setSelectedOption(Integer index) {
        if (index == null) {
            clearOptions();
            return;
        }
        switch (index) {
            case 0:
                firstOption.setChecked(true);
                secondOption.setChecked(false);
                thirdOption.setChecked(false);
                fourthOption.setChecked(false);
                fifthOption.setChecked(false);
                break;

            case 1:
                firstOption.setChecked(false);
                secondOption.setChecked(true);
                thirdOption.setChecked(false);
                fourthOption.setChecked(false);
                fifthOption.setChecked(false);
                break;
            case 2:
                firstOption.setChecked(false);
                secondOption.setChecked(false);
                thirdOption.setChecked(true);
                fourthOption.setChecked(false);
                fifthOption.setChecked(false);
                break;
            case 3:
                firstOption.setChecked(false);
                secondOption.setChecked(false);
                thirdOption.setChecked(false);
                fourthOption.setChecked(true);
                fifthOption.setChecked(false);
                break;
            case 4:
                firstOption.setChecked(false);
                secondOption.setChecked(false);
                thirdOption.setChecked(false);
                fourthOption.setChecked(false);
                fifthOption.setChecked(true);
                break;
        }
    }

    // Dismiss Loading
    private void dismissLoading() {
        // Both dismiss helpers tolerate a dialog that was never created or is already hidden, so
        // they can be called from any callback and from onDestroy.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    private void dismissSending() {
        if (sendingDialog != null && sendingDialog.isShowing()) {
            sendingDialog.dismiss();
        }
    }

    // Load Results
    private void loadResults(){
        // Requests the scored quiz for quizId with the stored access token, which is empty when
        // none is saved. The sending dialog shown by submitAnswers is dismissed here rather than
        // in submitAnswers, so it stays up across both requests.
        apiService.getQuizDetails("Bearer " + userPrefs.getString("accessToken", ""),quizId).enqueue(new retrofit2.Callback<Quiz2>() {
            @Override
            public void onResponse(Call<Quiz2> call, Response<Quiz2> response) {
                // Callbacks can arrive after the activity is gone; returning early keeps dialogs
                // and views from being touched then.
                if (isDestroyed()) {
                    return;
                }
                dismissSending();
                if (response.isSuccessful()) {
                    // Once results exist the countdown is stopped, so it neither ticks nor
                    // finishes behind the results screen.
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (response.body().getSuccess()) {
                        // Results reuse the welcome panel: the question panel hides, quizFinished
                        // flips so the start button's click now finishes the activity, and the
                        // details button becomes available.
                        welcomeViews.setVisibility(View.VISIBLE);
                        questionViews.setVisibility(View.GONE);
                        quizFinished = true;
                        startButton.setText(getString(R.string.close_text));
                        detailButton.setVisibility(View.VISIBLE);
                        quizQAList = response.body().getQuizData().getQuizQAs();
                        int incorrectAnswers = response.body().getQuizData().getWrongAnswers();
                        int correctAns = response.body().getQuizData().getCorrectAnswers();
                        int questionCount = response.body().getQuizData().getTotalQuestions();
                        // Unanswered is derived from two server counts: 20 questions with 17
                        // answered gives 3.
                        int unanswered = questionCount - response.body().getQuizData().getAnsweredQuestions();
                        // The percentage is truncated toward zero: 7 of 10 gives 70, but 139 of
                        // 200 gives 69.5, which casts to 69 and lands in the 50–69 band. With a
                        // question count of zero, 0 correct gives NaN, which casts to 0; any
                        // correct count gives infinity, which casts to Integer.MAX_VALUE and takes
                        // the final else.
                        int correctAnswerPercentage = (int) ((double) correctAns / questionCount * 100);
                        String welcomeMessage1, welcomeMessage2, resultMessage;
                        welcomeMessage1 = getString(R.string.resultMessage1) + " " + userName + "\n";
                        String correctAnswersResultMessage = getString(R.string.correctAnswers_text);
                        String wrongAnswersResultMessage = getString(R.string.wrongAnswers_text);
                        String unansweredQuestionsMessage = getString(R.string.unAnsweredQuestions_text);
                        // The bands in order are 0–49, 50–69, 70–79, 80–89, 90–95, and 96 or more
                        // in the final else. Each band picks its own heading and closing line,
                        // while the three counts between them are built the same way in every
                        // case.
                        if (correctAnswerPercentage <= 49) {
                            welcomeMessage2 = getString(R.string.tooLooMessage) + "\n";
                            resultMessage = welcomeMessage1 + welcomeMessage2 + correctAnswersResultMessage + " " + correctAns + "\n" + wrongAnswersResultMessage + " " + incorrectAnswers + "\n" + unansweredQuestionsMessage + " " + unanswered + "\n" + getString(R.string.tooLowMessage2);
                        } else if (correctAnswerPercentage >= 50 && correctAnswerPercentage <= 69) {
                            welcomeMessage2 = getString(R.string.looMessage) + "\n";
                            resultMessage = welcomeMessage1 + welcomeMessage2 + correctAnswersResultMessage + " " + correctAns + "\n" + wrongAnswersResultMessage + " " + incorrectAnswers + "\n" + unansweredQuestionsMessage + " " + unanswered + "\n" + getString(R.string.lowMessage2);
                        } else if (correctAnswerPercentage >= 70 && correctAnswerPercentage <= 79) {
                            welcomeMessage2 = getString(R.string.intermediateMessage) + "\n";
                            resultMessage = welcomeMessage1 + welcomeMessage2 + correctAnswersResultMessage + " " + correctAns + "\n" + wrongAnswersResultMessage + " " + incorrectAnswers + "\n" + unansweredQuestionsMessage + " " + unanswered + "\n" + getString(R.string.intermediateMessage2);
                        } else if (correctAnswerPercentage > 79 && correctAnswerPercentage <= 89) {
                            welcomeMessage2 = getString(R.string.goodMessage) + "\n";
                            resultMessage = welcomeMessage1 + welcomeMessage2 + correctAnswersResultMessage + " " + correctAns + "\n" + wrongAnswersResultMessage + " " + incorrectAnswers + "\n" + unansweredQuestionsMessage + " " + unanswered + "\n" + getString(R.string.goodMessage2);
                        } else if (correctAnswerPercentage > 89 && correctAnswerPercentage <= 95) {
                            welcomeMessage2 = getString(R.string.excellentMessage) + "\n";
                            resultMessage = welcomeMessage1 + welcomeMessage2 + correctAnswersResultMessage + " " + correctAns + "\n" + wrongAnswersResultMessage + " " + incorrectAnswers + "\n" + unansweredQuestionsMessage + " " + unanswered + "\n" + getString(R.string.excellentMessage2);
                        } else {
                            welcomeMessage2 = getString(R.string.topMessage) + "\n";
                            resultMessage = welcomeMessage1 + welcomeMessage2 + correctAnswersResultMessage + " " + correctAns + "\n" + wrongAnswersResultMessage + " " + incorrectAnswers + "\n" + unansweredQuestionsMessage + " " + unanswered + "\n" + getString(R.string.topMessage2);
                        }
                        welcomeText.setText(resultMessage);
                    } else {
                        // A reply the server marks unsuccessful shows only its first listed error.
                        showMessage(response.body().getErrors().get(0));
                    }
                } else {
                    // For a non-2xx status the raw error body text is shown; reading it can throw
                    // IOException, which falls back to a generic message.
                    try {
                        showMessage(response.errorBody().string());
                    } catch (IOException e) {
                        showMessage(getString(R.string.unjnownError_text));
                    }
                }
            }
            @Override
            public void onFailure(Call<Quiz2> call, Throwable t) {
                if (isDestroyed()) {
                    return;
                }
                // On a network or parsing failure, the throwable's message is shown as is.
                dismissSending();
                showMessage(t.getMessage());
            }
        });
    }

    /**
     * Maps a radio button id to its option index 0 to 4. Any other id, including the -1 that
     * RadioGroup returns when nothing is checked, gives null, which is stored as no answer.
     */
    private Integer optionIdToIndex(int checkedId) {
        Integer index = null;
        if (checkedId == R.id.quiz_first_option) {
            index = 0;
        }
        if (checkedId == R.id.quiz_second_option) {
            index = 1;
        }
        if (checkedId == R.id.quiz_third_option) {
            index = 2;

        }
        if (checkedId == R.id.quiz_fourth_option) {
            index = 3;
        }
        if (checkedId == R.id.quiz_fifth_option) {
            index = 4;
        }

        return index;
    }

    // Load Quiz Details
    private void showQuizDetails() {
        // Opens the details dialog fragment through the platform FragmentManager, not the support
        // one, under a fixed tag.
        FragmentManager fm = getFragmentManager();
        QuizDetailsFragment quizDetailsFragment = new QuizDetailsFragment();
        quizDetailsFragment.show(fm, "Quiz Details");
    }

    // Show User Selected questions
    private void showUserSelections() {
        // Replaces the question area with the summary list and the submit view; the question image
        // and options hide, but the timer keeps running.
        questionNumberText.setVisibility(View.GONE);
        questionAndOptionsView.setVisibility(View.GONE);
        userSelectionsList.setVisibility(View.VISIBLE);
        submitView.setVisibility(View.VISIBLE);

        // Changing view to blinking
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(15);
        submitView.startAnimation(anim);
        // From here on, a back press asks with the second close message, until a successful submit
        // switches it back.
        closeDialogMessage = getString(R.string.quizCloseConfirmedDialogMessage2);

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSubmit();
            }
        });

        // A fresh adapter is built over userSelections on each call, so edits made through the
        // popup menu land in the same list objects, at the same positions as answers.
        selectionAdapter = new UserSelectionsAdapter(QuizActivity.this, userSelections);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        userSelectionsList.setHasFixedSize(true);
        userSelectionsList.setLayoutManager(mLayoutManager);
        userSelectionsList.setItemAnimator(new DefaultItemAnimator());
        userSelectionsList.setAdapter(selectionAdapter);

        selectionAdapter.setListener(new UserSelectionsAdapter.OverflowClickListener() {

            @Override
            public void onOverflowClick(int position, View menu) {
                // Once time is over or results have arrived, rows no longer open the edit menu; a
                // toast says time is over instead.
                if (quizFinished) {
                    Toast.makeText(getApplicationContext(), getString(R.string.timeIsOver_text), Toast.LENGTH_LONG).show();
                } else {
                    showSelectionMenu(menu, position);
                }


            }
        });
    }

    private void initLanguage() {

        // Paper must be initialised before book() is used; the language key gets the English value
        // only when nothing has been stored yet, so an existing choice is left alone.
        Paper.init(this);

        String language = Paper.book().read(getString(R.string.settings_language_key));
        if (language == null) {
            Paper.book().write(getString(R.string.settings_language_key), getString(R.string.settings_language_english_value));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the "en" locale before any resources are read,
        // regardless of the stored language setting.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always goes through the yes/no dialog in confirmExit.
        confirmExit();
    }

    // Load question Images
    private void loadQuestionImage(String questionImagePath, String questionNumber) {
        // Shows the spinner and cancels any load still running into questionImage, so a slow
        // earlier question cannot land over the new one. The new path is then loaded fitted to the
        // view, with a white placeholder and a warning icon on error; either outcome hides the
        // spinner.
        imageProgressBar.setVisibility(View.VISIBLE);
        Picasso.get().cancelRequest(questionImage);
        // fetch() pulls the same URL into Picasso's cache without a target; the request built
        // below then displays it.
        Picasso.get().load(questionImagePath).fetch();
        RequestCreator requestCreator = Picasso.get().load(questionImagePath);
        requestCreator.fit();
        requestCreator.placeholder(R.color.white_color);
        requestCreator.error(R.drawable.ic_warning);
        requestCreator.into(questionImage, new Callback() {
            @Override
            public void onSuccess() {
                if (imageProgressBar != null) {
                    imageProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                imageProgressBar.setVisibility(View.GONE);
            }
        });
        // The label, for example "Q3/Q20", is set right away without waiting for the image.
        questionNumberText.setText(questionNumber);
    }

    private void submitAnswers() {
        // Posts the whole answers list for quizId, including entries whose answer is null. On
        // success the sending dialog stays open and loadResults takes over; every other path
        // dismisses it and shows the server's or the failure's message.
        showSending();
        apiService.sentQuizAnswers("Bearer " + userPrefs.getString("accessToken", ""),quizId,answers).enqueue(new retrofit2.Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getSuccess()) {
                       // The back-press message returns to the first text before results load.
                       closeDialogMessage = getString(R.string.quizCloseConfirmedDialogMessage);
                        loadResults();
                    } else {
                        dismissSending();
                        showMessage(response.body().getErrors().get(0));
                    }
                } else {
                    if (isDestroyed()) {
                        return;
                    }
                    dismissSending();
                    try {
                        showMessage(response.errorBody().string());
                    } catch (IOException e) {
                        showMessage(getString(R.string.unjnownError_text));
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (isDestroyed()) {
                    return;
                }
                dismissSending();
                showMessage(t.getMessage());
            }
        });
    }

    // Confirm exit
    private void confirmExit() {
        // Yes finishes the activity and No only closes the dialog; the message shown depends on
        // how far the quiz has got.
        AlertDialog.Builder exit = new AlertDialog.Builder(QuizActivity.this);
        exit.setMessage(closeDialogMessage);
        exit.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    finish();
                }
            }
        });
        exit.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();

                }
            }
        });
        AlertDialog alert = exit.create();
        alert.show();
    }

    // Show message
    private void showMessage(String message) {
        // All errors and server messages go through this single OK dialog, which is not shown
        // while the activity is finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
        AlertDialog alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    // Show selection option
    private void showSelectionMenu(View v, int position) {
        // inflate menu
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
        // The popup is themed through a wrapper around the application context with the
        // MyPopupMenu style; each menu gets its own listener carrying the tapped row's position.
        PopupMenu popup = new PopupMenu(wrapper, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_user_selections, popup.getMenu());
        popup.setOnMenuItemClickListener(new SelectionMenuListener(position));
        popup.show();
    }
    // Show Loading
    private void showLoading() {

        // Built once with an indeterminate spinner and made non-cancelable, so the user cannot
        // back out while startQuiz runs; later calls only show it again.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(QuizActivity.this);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setMessage(getString(R.string.progress_dialog_message));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();


    }

    private void showSending() {

        // Follows the same lazy pattern as showLoading, with the sending-answers text; it covers
        // submitAnswers and the loadResults call that follows.
        if (sendingDialog == null) {
            sendingDialog = new ProgressDialog(QuizActivity.this);
            sendingDialog.setIndeterminate(true);
            sendingDialog.setMessage(getString(R.string.sendingAnswers_text));
            sendingDialog.setCancelable(false);
        }
        sendingDialog.show();


    }


    // confirm user selections
    private void confirmSubmit() {
        // Asks before submitting: only Yes calls submitAnswers, while No just closes the dialog
        // and leaves the summary editable.
        AlertDialog.Builder submit = new AlertDialog.Builder(QuizActivity.this);
        submit.setMessage(getString(R.string.submitYourAnswers_text));
        submit.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    submitAnswers();

                }
            }
        });
        submit.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();

                }
            }
        });
        AlertDialog alert = submit.create();
        alert.show();
    }

    private void startQuiz() {
        // Requests a new quiz with the stored bearer token; the loading dialog blocks input until
        // the reply arrives.
        showLoading();
        apiService.startQuiz("Bearer " + userPrefs.getString("accessToken", "")).enqueue(new retrofit2.Callback<Quiz2>() {
            @Override
            public void onResponse(Call<Quiz2> call, Response<Quiz2> response) {
                if (isDestroyed()) {
                    return;
                }
                dismissLoading();
                // The outer if has no braces: the inner else handles a body whose success flag is
                // false, and the outer else handles a non-2xx status.
                if (response.isSuccessful())
                    if (response.body().getSuccess()) {
                        // Sets up the first question: quizId is kept for submit and results, the
                        // seek bar spans up to totalQuestions, and index 1 maps to quizQAs entry
                        // 0. Next and prev index quizQAs up to totalQuestions - 1, so the list
                        // must hold at least that many entries.
                        totalQuestions = response.body().getQuizData().getTotalQuestions();
                        quizId = response.body().getQuizData().getId();
                        progressSeekBar.setMax(totalQuestions);
                        questionIndex = 1;
                        progressSeekBar.setProgress(questionIndex);
                        quizQAs = response.body().getQuizData().getQuizQAs();
                        currentQuestion = quizQAs.get(questionIndex -1).getQuizQuestion();
                        welcomeViews.setVisibility(View.GONE);
                        questionViews.setVisibility(View.VISIBLE);
                        // Labels read like "Q1/Q20".
                        currentLabel = "Q"+String.valueOf(questionIndex);
                        totalLabel = "Q"+String.valueOf(totalQuestions);
                        progressLabel = currentLabel+"/"+totalLabel;
                        loadQuestionImage("https://portal.example" + currentQuestion.getImage(),progressLabel);
                        // Counts down from timeLeft in 1000 ms ticks; the timer is kept in a field
                        // so loadResults and onDestroy can cancel it.
                        timer = new CountDownTimer(timeLeft, 1000) {
                            @Override
                            public void onFinish() {
                                // At zero the sound is released, the display shows 00 : 00 and the
                                // summary list opens; quizFinished then locks the summary rows
                                // against edits.
                                timeOutSound.release();
                                timer.cancel();
                                timerRunning = false;
                                timerText.setTextColor(getResources().getColor(R.color.white_color));
                                timerText.setText("00 : 00");
                                showUserSelections();
                                quizFinished = true;
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Each tick stores the remaining time and formats whole minutes
                                // and seconds: 125,400 ms gives 125 s, shown as "02 : 05". Minutes
                                // above 99 print as three digits.
                                timeLeft = millisUntilFinished;
                                int minutes = (int) (timeLeft / 1000) / 60;
                                int seconds = (int) (timeLeft / 1000) % 60;
                                String timeLeftFormatted = String.format(Locale.getDefault(), "%02d", minutes) + " : " + String.format(Locale.getDefault(), "%02d", seconds);
                                timerText.setText(timeLeftFormatted);
                                timerRunning = true;

                                // Changing view to blinking
                                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                                anim.setDuration(200); //You can manage the blinking time with this parameter
                                anim.setStartOffset(20);
                                anim.setRepeatMode(Animation.REVERSE);
                                anim.setRepeatCount(15);
                                // Sound and blink fire on each tick whose remaining time lies in
                                // [50,000, 60,000) ms, about ten ticks at the start of the last
                                // minute; calling start on a sound that is already playing does
                                // not restart it.
                                if (timeLeft < 60000 && timeLeft >= 50000) {
                                    timeOutSound.start();
                                    timerText.startAnimation(anim);
                                }

                            }
                        }.start();


                    } else {
                        showMessage(response.body().getErrors().get(0));
                    }
                else {
                    try {
                        showMessage(response.errorBody().string());
                    } catch (IOException e) {
                        showMessage(getString(R.string.unjnownError_text));
                    }
                }
            }
            @Override
            public void onFailure(Call<Quiz2> call, Throwable t) {
                if (isDestroyed()) {
                    return;
                }
                dismissLoading();
                showMessage(t.getMessage());
            }
        });
    }

    private void clearOptions() {
        // Unchecks each button and then the group itself, so getCheckedRadioButtonId returns -1
        // and the next read maps to null.
        firstOption.setChecked(false);
        secondOption.setChecked(false);
        thirdOption.setChecked(false);
        fourthOption.setChecked(false);
        fifthOption.setChecked(false);
        optionsGroup.clearCheck();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen capture is blocked only when the app helper reports it enabled.
        if (AppHelper.isSecureScreenEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.quiz_activity);
        // Portrait is locked; quiz state lives only in fields, which a recreation on rotation
        // would reset.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initLanguage();
        userPrefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        apiService = RetrofitClient.getRetrofit().create(APIInterface.class);
        startButton = findViewById(R.id.quiz_start);
        detailButton = findViewById(R.id.quiz_detail);
        welcomeViews = findViewById(R.id.quiz_welcomeViews);
        questionViews = findViewById(R.id.quiz_questionsViews);
        welcomeText = findViewById(R.id.quiz_welcomeText);
        timerText = findViewById(R.id.quiz_time_TextView);
        imageProgressBar = findViewById(R.id.quiz_progress);
        questionNumberText = findViewById(R.id.quiz_question_number);
        submitView = findViewById(R.id.quiz_submit);
        // The lists start empty and are filled by startQuiz, the navigation buttons and
        // loadResults.
        quizQAs = new ArrayList<>();
        answers = new ArrayList<>();
        userSelections = new ArrayList<>();
        quizQAList = new ArrayList<>();
        userSelectionsList = findViewById(R.id.quiz_userSelections_list);
        questionAndOptionsView = findViewById(R.id.quiz_questionAndOptionsView);
        // The timer sound is created once per activity.
        timeOutSound = MediaPlayer.create(getApplicationContext(), R.raw.time_out);
        closeDialogMessage = getString(R.string.quizCloseConfirmedDialogMessage);
        userName = "";
        // The stored name is used only when present; otherwise the greeting shows an empty name.
        if(userPrefs.getString("userName", null) != null) {
            userName = userPrefs.getString("userName","");
        }
        String welcomeMessage = getString(R.string.hello_text) + " " + userName + "\n";
        welcomeMessage += getString(R.string.welcome_text);
        welcomeText.setText(welcomeMessage);
        questionImage = findViewById(R.id.quiz_questions_options_image);
        optionsGroup = findViewById(R.id.quiz_options_RadioGroup);
        firstOption = findViewById(R.id.quiz_first_option);
        secondOption = findViewById(R.id.quiz_second_option);
        thirdOption = findViewById(R.id.quiz_third_option);
        fourthOption = findViewById(R.id.quiz_fourth_option);
        fifthOption = findViewById(R.id.quiz_fifth_option);
        Button prevButton = findViewById(R.id.quiz_prev_button);
        Button nextButton = findViewById(R.id.quiz_next_button);
        progressSeekBar = findViewById(R.id.quiz_seekBar);
        // The same button starts the quiz before results and closes the screen after them,
        // switched by quizFinished.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!quizFinished) {
                    startQuiz();
                }
                else{
                finish();
                }
            }
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuizDetails();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Next on questions 1 to total-1 advances first and then records the choice still
                // checked for the question just left, at index - 2 after the increment. Example
                // with a total of 3, starting from question 1: the index becomes 2 and
                // previousQuestion is quizQAs[0]; answers is empty, so a new entry for question 1
                // is appended and the options clear.
                if (questionIndex < totalQuestions) {
                    questionIndex++;
                    progressSeekBar.setProgress(questionIndex);
                    previousQuestion = quizQAs.get(questionIndex - 2).getQuizQuestion();
                    currentQuestion = quizQAs.get(questionIndex - 1).getQuizQuestion();
                    currentLabel = "Q"+String.valueOf(questionIndex);
                    totalLabel = "Q"+String.valueOf(totalQuestions);
                    progressLabel = currentLabel+"/"+totalLabel;
                    loadQuestionImage("https://portal.example" + currentQuestion.getImage(),progressLabel);
                    int checkedId = optionsGroup.getCheckedRadioButtonId();
                    Integer selectedOption;

                    selectedOption = optionIdToIndex(checkedId);

                    // The question just left already has an entry when the user went back earlier.
                    // Its entry is updated in place, and the next question's stored answer is
                    // restored if one exists.
                    if (answers.size() > (questionIndex - 2)) {

                        currentAnswer = answers.get(questionIndex - 2);
                        currentSelection = userSelections.get(questionIndex - 2);
                        selectedOption = optionIdToIndex(optionsGroup.getCheckedRadioButtonId());
                        currentAnswer.setAnswer(selectedOption);
                        currentSelection.setUserSelectionInt(selectedOption);

                        try {
                            setSelectedOption(answers.get(questionIndex - 1).getAnswer());
                        } catch (Exception e) {
                            // The next question has no stored answer yet
                            clearOptions();
                        }

                    } else {
                        // First time past this question: its id, choice, correct option and image
                        // are appended, keeping answers and userSelections at one entry per
                        // question left, in order.
                        currentAnswer = new Answer(previousQuestion.getId(), selectedOption);
                        answers.add(currentAnswer);
                        currentSelection = new QuizUserSelection("Q"+String.valueOf(questionIndex-1),selectedOption, previousQuestion.getCorrectOption(),previousQuestion.getImage());
                        userSelections.add(currentSelection);
                        clearOptions();
                    }


                } else {

                    // On the last question the answer is appended, or updated when previous kept
                    // it, and the summary opens the first time; later presses only update the
                    // stored answer.
                    int checkedId = optionsGroup.getCheckedRadioButtonId();
                    Integer selectedOption;

                    selectedOption = optionIdToIndex(checkedId);

                    if (answers.size() > (questionIndex - 1)) {

                        currentAnswer = answers.get(questionIndex - 1);
                        currentSelection = userSelections.get(questionIndex - 1);
                        selectedOption = optionIdToIndex(optionsGroup.getCheckedRadioButtonId());
                        currentAnswer.setAnswer(selectedOption);
                        currentSelection.setUserSelectionInt(selectedOption);
                        // The visibility check keeps repeated presses on the last question from
                        // rebuilding the adapter and restarting the blink.
                        if (userSelectionsList.getVisibility() != View.VISIBLE) {
                            showUserSelections();
                        }
                    } else {

                        currentAnswer = new Answer(currentQuestion.getId(), selectedOption);
                        answers.add(currentAnswer);
                        currentSelection = new QuizUserSelection("Q"+String.valueOf(questionIndex),selectedOption, currentQuestion.getCorrectOption(),currentQuestion.getImage());
                        userSelections.add(currentSelection);
                        showUserSelections();

                    }

                }

            }
        });


        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionIndex > 1) {
                    // The choice on the question being left is kept first, as next keeps it:
                    // updated in place, or appended when this is the furthest question reached.
                    Integer selectedOption = optionIdToIndex(optionsGroup.getCheckedRadioButtonId());
                    if (answers.size() > (questionIndex - 1)) {
                        answers.get(questionIndex - 1).setAnswer(selectedOption);
                        userSelections.get(questionIndex - 1).setUserSelectionInt(selectedOption);
                    } else {
                        answers.add(new Answer(currentQuestion.getId(), selectedOption));
                        userSelections.add(new QuizUserSelection("Q"+String.valueOf(questionIndex),selectedOption, currentQuestion.getCorrectOption(),currentQuestion.getImage()));
                    }
                    // After stepping back, the entry always exists, since every earlier question
                    // was left by next; going from question 3 back to 2, answers.get(1) is
                    // restored into the radio group.
                    questionIndex--;
                    progressSeekBar.setProgress(questionIndex);
                    currentQuestion = quizQAs.get(questionIndex - 1).getQuizQuestion();
                    currentAnswer = answers.get(questionIndex - 1);
                    setSelectedOption(currentAnswer.getAnswer());
                    currentLabel = "Q"+String.valueOf(questionIndex);
                    totalLabel = "Q"+String.valueOf(totalQuestions);
                    progressLabel = currentLabel+"/"+totalLabel;
                    loadQuestionImage("https://portal.example" + currentQuestion.getImage(),progressLabel);
                }
            }
        });

        // Returning true consumes every touch, so the seek bar only displays progress and is moved
        // only by code.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and releases the sound, then drops any visible progress dialog so
        // none stays tied to the closing window.
        if (timer != null) {
            timer.cancel();
        }
        timeOutSound.release();
        dismissLoading();
        dismissSending();
        super.onDestroy();
    }

    /**
     * Popup menu handler for one summary row; position is the row index, which is also the index
     * into answers and userSelections.
     */
    private class SelectionMenuListener implements PopupMenu.OnMenuItemClickListener {

        private Integer position;

        private SelectionMenuListener(Integer position) {
            this.position = position;
        }

        /**
         * Click listener for popup menu items
         */

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each option item writes the same choice to the answer sent to the server (index 0 to
            // 4) and to the summary row (letter and index); the no-option item stores null and
            // "--". Unknown items return false, so the click is not consumed.
            switch (item.getItemId()) {
                case R.id.action_a_option:
                    answers.get(position).setAnswer(0);
                    userSelections.get(position).setUserSelection("A");
                    userSelections.get(position).setUserSelectionInt(0);
                    break;
                case R.id.action_b_option:
                    answers.get(position).setAnswer(1);
                    userSelections.get(position).setUserSelection("B");
                    userSelections.get(position).setUserSelectionInt(1);
                    break;
                case R.id.action_c_option:
                    answers.get(position).setAnswer(2);
                    userSelections.get(position).setUserSelection("C");
                    userSelections.get(position).setUserSelectionInt(2);
                    break;
                case R.id.action_d_option:
                    answers.get(position).setAnswer(3);
                    userSelections.get(position).setUserSelection("D");
                    userSelections.get(position).setUserSelectionInt(3);
                    break;

                case R.id.action_e_option:
                    answers.get(position).setAnswer(4);
                    userSelections.get(position).setUserSelection("E");
                    userSelections.get(position).setUserSelectionInt(4);
                    break;
                case R.id.action_no_option:
                    answers.get(position).setAnswer(null);
                    userSelections.get(position).setUserSelection("--");
                    userSelections.get(position).setUserSelectionInt(null);
                    break;
                default:
                    return false;
            }

            // The row is refreshed and then the whole list, so the summary shows the new letter.
            selectionAdapter.notifyItemChanged(position);
            selectionAdapter.notifyDataSetChanged();


            return true;
        }



    }

}
