/*
 * Checks PDFViewerActivity and FromYosExamsActivity (reached from LessonActivity's exam list or
 * opened directly) against StubServer. The Renderer shadow answers PdfiumCore's calls and keeps
 * the bytes PDFView handed to newDocument in a static field. pdfShown waits for that field, checks
 * the PDF header and clears the field, so each call reports only a document that arrived after the
 * previous call. Question images are checked by working out the expected colour from the image
 * path and polling a pixel of the image view. When a download fails, downloadFailed expects the
 * unknown-error dialog and a renderer that received nothing.
 */
package net.dorrerex.yosar.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import net.dorrerex.yosar.Host;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * J18 PDFViewerActivity and J19 FromYosExamsActivity. The PDF renderer (pdfium) is native code the
 * host supplies: here {@link Renderer} stands at its boundary and keeps the bytes PDFView handed it,
 * so the tests read which PDF reached the view. Question images are read off the image view: the
 * stub draws each image in one colour taken from the MD5 of its path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfAndExamTest.Renderer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfAndExamTest {

    /** The host's PDF renderer: takes the document bytes, reports one 400x200 page, draws nothing. */
    @Implements(PdfiumCore.class)
    public static class Renderer {
        /**
         * Written by newDocument on whatever thread PDFView loads from and read by the polling
         * test thread; volatile makes the write visible across threads.
         */
        static volatile String received;

        @Implementation
        protected PdfDocument newDocument(byte[] data, String password) {
            // ISO-8859-1 maps each byte to one char, so the string keeps the bytes unchanged and
            // can be searched for "%PDF" and for text operators such as "(title) Tj".
            received = new String(data, StandardCharsets.ISO_8859_1);
            // An empty PdfDocument made by reflection; the other shadowed methods ignore the
            // document they are given.
            return ReflectionHelpers.callConstructor(PdfDocument.class);
        }

        @Implementation
        protected int getPageCount(PdfDocument doc) {
            // Every document reports a single page, which the tests read back through
            // PDFView.getPageCount.
            return 1;
        }

        @Implementation
        protected Size getPageSize(PdfDocument doc, int index) {
            // Fixed page size, so page layout and zoom do not depend on the PDF's contents.
            return new Size(400, 200);
        }

        @Implementation
        protected long openPage(PdfDocument doc, int index) {
            return 1;
        }

        /**
         * Draws nothing, leaving each page bitmap as PDFView allocated it.
         */
        @Implementation
        protected void renderPageBitmap(PdfDocument doc, android.graphics.Bitmap bitmap, int index, int x, int y,
                                        int w, int h, boolean annotations) {
        }

        @Implementation
        protected List<PdfDocument.Link> getPageLinks(PdfDocument doc, int index) {
            return Collections.emptyList();
        }

        /**
         * Nothing to release, since newDocument opened nothing.
         */
        @Implementation
        protected void closeDocument(PdfDocument doc) {
        }
    }

    @Before
    public void signIn() {
        // Cleared before each test because the static field keeps its value from any earlier test.
        Renderer.received = null;
        StubServer.start();
        StubServer.signIn("viewer");
    }

    /** Waits until the renderer got a PDF and returns the text it carries. */
    private static String pdfShown() {
        Host.until(() -> Renderer.received != null);
        String pdf = Renderer.received;
        // Cleared after reading, so the next call waits for a new document instead of returning
        // this one again.
        Renderer.received = null;
        // Checks the header so that bytes from a failed download are not taken for a PDF.
        assertTrue(pdf.startsWith("%PDF"));
        return pdf;
    }

    private static Activity openPdf(String item, boolean audio, String title) {
        // For item "10112" with audio this sends "/media/lessons/10112.pdf" and
        // "/media/lessons/10112.wav"; without audio the audioUrl extra is null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewerActivity.class)
                .putExtra("pdfUrl", "/media/lessons/" + item + ".pdf")
                .putExtra("audioUrl", audio ? "/media/lessons/" + item + ".wav" : null)
                .putExtra("pdfTitle", title).putExtra("bookId", 1);
        return Host.launch(intent);
    }

    @Test
    public void pdfWithAndWithoutAudio() {
        Activity screen = openPdf("10112", true, "Numbers - worksheet");
        assertEquals("Numbers - worksheet", screen.getTitle().toString());
        // The worksheet's text carries its title, which tells which PDF reached the renderer.
        assertTrue(pdfShown().contains("(Numbers - worksheet) Tj"));
        PDFView pdfView = screen.findViewById(R.id.pdfViewer);
        // Page count 1 comes from the Renderer shadow and shows that PDFView finished loading.
        Host.until(Duration.ofMillis(250), () -> pdfView.getPageCount() == 1);
        assertEquals(2f, pdfView.getZoom(), 0f);
        assertEquals(View.GONE, screen.findViewById(R.id.pdf_progressbar).getVisibility());
        List<String> shown = Host.texts(screen.getWindow().getDecorView());
        // The hint about scrolling to the answer is shown on the first PDF opened in this test.
        assertTrue(shown.contains("Scroll down to see the answer."));
        PlayerView audio = screen.findViewById(R.id.pdf_player_view);
        assertEquals(View.VISIBLE, audio.getVisibility());
        // The decoder's part is the host's: what reached the audio player is its address.
        assertEquals("https://portal.example/media/lessons/10112.wav",
                audio.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        // Tapping the snackbar's action is what keeps the hint off the second PDF, as checked
        // below.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();

        Activity plain = openPdf("20112", false, "Angles - worksheet");
        assertTrue(pdfShown().contains("(Angles - worksheet) Tj"));
        PDFView plainView = plain.findViewById(R.id.pdfViewer);
        Host.until(Duration.ofMillis(250), () -> plainView.getPageCount() == 1);
        // With a null audioUrl the player view is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.pdf_player_view).getVisibility());
        // "Don't show again" was tapped on the first PDF.
        assertFalse(Host.texts(plain.getWindow().getDecorView()).contains("Scroll down to see the answer."));
        // Without audio the screen still keeps its views' state for a rotation.
        Bundle state = new Bundle();
        ((PDFViewerActivity) plain).onSaveInstanceState(state);
        // This is the key under which Activity.onSaveInstanceState stores the view hierarchy's
        // state.
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }

    /** Waits for the error dialog that a failed download shows. */
    private static void downloadFailed() {
        // Waits for a dialog that is showing, not just one that was created.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's message must be exactly the unknown-error text, and nothing else.
        assertEquals(List.of(RuntimeEnvironment.getApplication().getString(R.string.unjnownError_text)),
                Host.texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        // A failed download must never reach the renderer.
        assertNull(Renderer.received);
    }

    @Test
    public void aPdfTheServerLacksStopsTheSpinnerAndSaysSo() {
        Activity screen = openPdf("missing", false, "Missing");
        downloadFailed();
        // After the failure the progress bar is hidden and PDFView has loaded no pages.
        assertEquals(View.GONE, screen.findViewById(R.id.pdf_progressbar).getVisibility());
        assertEquals(0, ((PDFView) screen.findViewById(R.id.pdfViewer)).getPageCount());
    }

    private static String title(Activity exam) {
        return ((TextView) exam.findViewById(R.id.yosExams_title)).getText().toString();
    }

    private static void tap(Activity exam, int id) {
        exam.findViewById(id).performClick();
        Host.until(() -> true);
    }

    /** Waits until the image view shows the stub's image for the given path. */
    private static void imageShown(Activity exam, String path) {
        int colour;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8));
            // The first three digest bytes become red, green and blue of an opaque colour; for
            // example a digest starting 0x12 0x34 0x56 gives 0xff123456. The & 0xff stops a
            // negative byte from spreading its sign into the higher bits.
            colour = 0xff000000 | (md5[0] & 0xff) << 16 | (md5[1] & 0xff) << 8 | (md5[2] & 0xff);
        } catch (Exception e) {
            // MessageDigest and the digest call throw only checked exceptions here, so they are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        ImageView image = exam.findViewById(R.id.yosExams_image);
        // Samples pixel (1, 1), which works only once the drawable is a BitmapDrawable; until then
        // the poll keeps waiting.
        Host.until(Duration.ofMillis(250), () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) == colour);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    /** Opens the lesson, shows its two exam questions and taps the first; returns the exam screen. */
    private static Activity firstExamQuestion(int lessonId, String lessonTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class)
                .putExtra("lessonId", lessonId).putExtra("lessonTitle", lessonTitle);
        Activity lesson = Host.launch(intent);
        RecyclerView list = lesson.findViewById(R.id.lessonFromYosExams_listView);
        // Waits until the adapter has loaded both exam questions before touching the list.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Tapping the section's text reveals the list, and the next wait lets both rows get laid
        // out as children.
        lesson.findViewById(R.id.lessonFromYosExams_text).performClick();
        Host.until(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        // Returns the activity the row click started, the exam screen.
        return Host.follow(lesson);
    }

    @Test
    public void examQuestionsFromALesson() {
        Activity exam = firstExamQuestion(101, "Numbers");

        assertEquals("Numbers - exam question 1", title(exam));
        imageShown(exam, "/media/exams/10121.png");
        // At the first question "previous" has nothing to move to and only shows a toast.
        tap(exam, R.id.yosExams_prev_button);
        assertEquals("No more photos.", ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next toast check cannot pass on this same toast.
        ShadowToast.reset();
        tap(exam, R.id.yosExams_next_button);
        assertEquals("Numbers - exam question 2", title(exam));
        imageShown(exam, "/media/exams/10122.png");
        // At the last question "next" shows the same toast and leaves the title unchanged.
        tap(exam, R.id.yosExams_next_button);
        assertEquals("No more photos.", ShadowToast.getTextOfLatestToast());
        assertEquals("Numbers - exam question 2", title(exam));

        // Showing the answer swaps the image for the PDF viewer, hides "next" and turns the button
        // into "Back".
        tap(exam, R.id.yosExams_showAnswer_Button);
        Button answer = exam.findViewById(R.id.yosExams_showAnswer_Button);
        assertEquals("Back", answer.getText().toString());
        assertEquals(View.INVISIBLE, exam.findViewById(R.id.yosExams_next_button).getVisibility());
        assertEquals(View.GONE, exam.findViewById(R.id.yosExams_image).getVisibility());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.yosExams_pdfViewer).getVisibility());
        // The answer PDF is the one for the current question, question 2.
        assertTrue(pdfShown().contains("(Numbers - exam question 2) Tj"));

        // The second tap reverses the swap and shows question 2's image again.
        tap(exam, R.id.yosExams_showAnswer_Button);
        assertEquals("Show answer", answer.getText().toString());
        assertEquals(View.GONE, exam.findViewById(R.id.yosExams_pdfViewer).getVisibility());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.yosExams_prev_button).getVisibility());
        imageShown(exam, "/media/exams/10122.png");
    }

    @Test
    public void aGuestSeesTheImageOfAFreeExamQuestion() {
        // Clearing "userInfo" signs the user out; lesson 301's question still shows its image to a
        // guest.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .clear().apply();
        Activity exam = firstExamQuestion(301, "Number sequences");
        assertEquals("Number sequences - exam question 1", title(exam));
        imageShown(exam, "/media/exams/30121.png");
    }

    @Test
    public void aFavouriteExamQuestionShowsOnlyItself() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FromYosExamsActivity.class)
                .putExtra("imgUrl", "/media/exams/20121.png").putExtra("pdfUrl", "/media/exams/20121.pdf")
                .putExtra("imgTitle", "Angles - exam question 1");
        // Opened directly from the favourite's extras, without a lesson, so the screen holds a
        // single question.
        Activity exam = Host.launch(intent);
        assertEquals("Angles - exam question 1", title(exam));
        imageShown(exam, "/media/exams/20121.png");
        // With a single question, neither "previous" nor "next" is shown.
        assertEquals(View.GONE, exam.findViewById(R.id.yosExams_prev_button).getVisibility());
        assertEquals(View.GONE, exam.findViewById(R.id.yosExams_next_button).getVisibility());
        tap(exam, R.id.yosExams_showAnswer_Button);
        assertTrue(pdfShown().contains("(Angles - exam question 1) Tj"));
        tap(exam, R.id.yosExams_showAnswer_Button);
        imageShown(exam, "/media/exams/20121.png");

        // A copy of the same intent whose answer PDF the server lacks, so showing the answer
        // raises the error dialog.
        Activity noAnswer = Host.launch(new Intent(intent).putExtra("pdfUrl", "/media/exams/missing.pdf"));
        tap(noAnswer, R.id.yosExams_showAnswer_Button);
        downloadFailed();
    }
}
