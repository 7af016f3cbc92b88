/*
 * Shows a full-screen splash layout, reads the launching intent's string extras into fields, and
 * after 2000 ms forwards to another screen. The destination is chosen by testing the Entity extra
 * for keywords in a fixed order, and each branch passes on only the values its target reads.
 * Numeric extras are parsed only when they hold digits, so every later branch can forward the
 * fields without checking them again. After starting the chosen screen, every branch finishes the
 * splash.
 */
package net.dorrerex.yosar.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import net.dorrerex.yosar.R;

public class SplashScreen extends AppCompatActivity {

    /**
     * Empty strings and "false" stand in for absent extras, so the later contains checks need no
     * null test; with no Entity extra, no keyword matches and the final else branch runs.
     */
    private String entity = "", lessonTitleAr = "", lessonTitleEn = "", lessonTitleTr = "", forPdf = "false", isRecap = "false";
    private int entityId = -1, bookId = -1, position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call has to come
        // before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);

        if (getIntent().getStringExtra("Entity") != null) {
            entity = getIntent().getStringExtra("Entity");
        }

        // EntityId, BookId and Position are read only when they hold digits; an empty or
        // non-numeric value keeps the default -1.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("EntityId")) && TextUtils.isDigitsOnly(getIntent().getStringExtra("EntityId"))) {
            // A leading minus sign fails isDigitsOnly, so an extra such as "-3" is treated like a
            // missing one and entityId stays -1.
            entityId = Integer.valueOf(getIntent().getStringExtra("EntityId"));
        }

        if (getIntent().getStringExtra("LessonTitleAr") != null) {
            lessonTitleAr = getIntent().getStringExtra("LessonTitleAr");
        }

        if (getIntent().getStringExtra("LessonTitleEn") != null) {
            lessonTitleEn = getIntent().getStringExtra("LessonTitleEn");
        }

        if (getIntent().getStringExtra("LessonTitleTr") != null) {
            lessonTitleTr = getIntent().getStringExtra("LessonTitleTr");
        }

        if (!TextUtils.isEmpty(getIntent().getStringExtra("BookId")) && TextUtils.isDigitsOnly(getIntent().getStringExtra("BookId"))) {
            bookId = Integer.valueOf(getIntent().getStringExtra("BookId"));
        }

        if (!TextUtils.isEmpty(getIntent().getStringExtra("Position")) && TextUtils.isDigitsOnly(getIntent().getStringExtra("Position"))) {
            position = Integer.valueOf(getIntent().getStringExtra("Position"));
        }

        // ForPDF is forwarded as text and never parsed here, so whatever string arrives reaches
        // the exercises screen unchanged.
        if (getIntent().getStringExtra("ForPDF") != null) {
            forPdf = getIntent().getStringExtra("ForPDF");
        }

        // IsRecap is later tested with a case-sensitive contains("true"), so "true" picks the
        // recap screen but "TRUE" does not.
        if (getIntent().getStringExtra("IsRecap") != null) {
            isRecap = getIntent().getStringExtra("IsRecap");
        }

        // A Handler built with no arguments posts to the looper of the thread that creates it,
        // here the main thread, so the runnable and its startActivity run on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i;
                // The branches are tested in order with substring matches, so an entity containing
                // several keywords goes to the first one; for example "GeneralBook" opens
                // MainActivity with entity set to "notification".
                if (entity.contains("General")) {
                    i = new Intent(SplashScreen.this, MainActivity.class);
                    i.putExtra("entity", "notification");
                } else if (entity.contains("LessonMainContent")) {

                    // Only the main-content branch looks at isRecap; the exercises and questions
                    // branches always open LessonActivity.
                    if (isRecap.contains("true")) {
                        i = new Intent(SplashScreen.this, RecapLessonActivity.class);
                    } else {
                        i = new Intent(SplashScreen.this, LessonActivity.class);
                    }

                    // The outgoing keys differ from the incoming ones: EntityId becomes lessonId
                    // and BookId becomes bookID, so the receiving activities must read these
                    // names.
                    i.putExtra("lessonId", entityId);
                    i.putExtra("bookID", bookId);
                    i.putExtra("LessonTitleAr", lessonTitleAr);
                    i.putExtra("LessonTitleTr", lessonTitleTr);
                    i.putExtra("LessonTitleEn", lessonTitleEn);
                    i.putExtra("entity", entity);
                } else if (entity.contains("LessonExercises")) {

                    // This branch also forwards forPDF, then starts and finishes on its own and
                    // returns, so it never reaches the shared startActivity at the end.
                    i = new Intent(SplashScreen.this, LessonActivity.class);
                    i.putExtra("lessonId", entityId);
                    i.putExtra("bookID", bookId);
                    i.putExtra("LessonTitleAr", lessonTitleAr);
                    i.putExtra("LessonTitleTr", lessonTitleTr);
                    i.putExtra("LessonTitleEn", lessonTitleEn);
                    i.putExtra("entity", entity);

                    i.putExtra("forPDF", forPdf);
                    startActivity(i);

                    finish();
                    return;
                } else if (entity.contains("LessonQuestions")) {

                    i = new Intent(SplashScreen.this, LessonActivity.class);
                    i.putExtra("lessonId", entityId);
                    i.putExtra("bookID", bookId);
                    i.putExtra("LessonTitleAr", lessonTitleAr);
                    i.putExtra("LessonTitleTr", lessonTitleTr);
                    i.putExtra("LessonTitleEn", lessonTitleEn);
                    i.putExtra("entity", entity);
                } else if (entity.contains("Book")) {

                    // A book notification forwards only the position; the lesson fields are not
                    // sent to PublishersActivity.
                    i = new Intent(SplashScreen.this, PublishersActivity.class);
                    // Position stays -1 when the extra was not supplied or held no number.
                    i.putExtra("publisherPosition", position);

                    startActivity(i);

                    finish();
                    return;
                } else {
                    // Reached when Entity is empty or has no known keyword; MainActivity opens
                    // with no extras.
                    i = new Intent(SplashScreen.this, MainActivity.class);

                    startActivity(i);

                    finish();
                    return;
                }

                // Only the General, LessonMainContent and LessonQuestions branches reach this
                // shared start, because the others return early.
                startActivity(i);

                // Finishing takes the splash off the back stack, so Back from the destination does
                // not return to it.
                finish();
                // close this activity
            }
        }, 2000);
    }

}
