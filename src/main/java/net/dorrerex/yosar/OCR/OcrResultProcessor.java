/*
 * Receives each batch of text blocks from the recognizer, clears the overlay, and checks every
 * non-null block against each lesson in MainActivity.ocrLessons. A block matches a lesson when its
 * lower-cased text contains the lesson's Turkish title, English title or one of its first two
 * hints. Each match posts a task to the list view's UI thread. That task appends the lesson to
 * OcrCaptureActivity's shared list once, hides the empty view and scrolls to the last row.
 */
package net.dorrerex.yosar.OCR;

import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import net.dorrerex.yosar.Modules.OCRLessonsData;
import net.dorrerex.yosar.OCR.camera.GraphicOverlay;
import net.dorrerex.yosar.UI.Activities.MainActivity;

public class OcrResultProcessor implements Detector.Processor<TextBlock> {


    private GraphicOverlay<GraphicOverlay.Graphic> overlay;


    OcrResultProcessor(GraphicOverlay<GraphicOverlay.Graphic> ocrGraphicOverlay) {
        this.overlay = ocrGraphicOverlay;
    }

    @Override
    public void release() {
        this.overlay.clearGraphics();
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Clearing at the start of each batch means the overlay never keeps shapes from an earlier
        // frame.
        this.overlay.clearGraphics();
        SparseArray<TextBlock> items = detections.getDetectedItems();

        for (int i = 0; i < items.size(); i++) {
            TextBlock textBlock = items.valueAt(i);

            if (textBlock != null && textBlock.getValue() != null) {

                for (int j = 0; j < MainActivity.ocrLessons.size(); j++) {
                    OCRLessonsData.LessonData lessonData = MainActivity.ocrLessons.get(j);
                    // Case-insensitive substring test; a block reading "Unit 3: FRACTIONS" matches
                    // a lesson whose English title is "Fractions". getHintAsArray() must hold at
                    // least two entries.
                    if (textBlock.getValue().toLowerCase().contains(lessonData.getTitleTr().toLowerCase())
                            || textBlock.getValue().toLowerCase().contains(lessonData.getTitleEn().toLowerCase())
                            || textBlock.getValue().toLowerCase().contains(lessonData.getHintAsArray()[0].toLowerCase())
                            || textBlock.getValue().toLowerCase().contains(lessonData.getHintAsArray()[1].toLowerCase())
                    ) {
                        // Posted to the list's UI thread, where the list, the empty view and the adapter
                        // may be touched, and where it scrolls to the newest entry.
                        OcrCaptureActivity.lessonList.post(new Runnable() {
                            @Override
                            public void run() {
                                // A lesson seen on every frame is added only once, but the adapter
                                // refresh and scroll still run on every match.
                                if (!OcrCaptureActivity.lessons.contains(lessonData)) {
                                    OcrCaptureActivity.lessons.add(lessonData);
                                    OcrCaptureActivity.emptyView.setVisibility(View.GONE);
                                }
                                OcrCaptureActivity.lessonAdapter.notifyDataSetChanged();
                                OcrCaptureActivity.lessonList.scrollToPosition(OcrCaptureActivity.lessons.size() - 1);
                            }
                        });
                    }
                }
            }
        }
    }
}
