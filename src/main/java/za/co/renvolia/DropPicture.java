/*
 * Shows a picture at the page's width with numbered, labelled positions drawn on it. positions
 * holds {x, y} fractions of the picture (null entries are not drawn), labels the text beside each,
 * and selected the highlighted entry. A tap hands its point to the Placer as fractions from 0 to
 * 1; a Placer that throws shows its message through the activity.
 */
package za.co.renvolia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class DropPicture extends View {
    interface Placer { void place(double x, double y) throws Exception; }

    JSONArray positions = new JSONArray();
    String[] labels = new String[0];
    int selected = -1;
    /** In the editor every position is drawn as a target, so unset ones stand out in the list. */
    boolean editor;
    private final MainActivity activity;
    private final Bitmap picture;
    private final Placer placer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    DropPicture(MainActivity activity, String background, Placer placer) { this(activity, decode(background), placer); }

    DropPicture(MainActivity activity, Bitmap picture, Placer placer) {
        super(activity);
        this.activity = activity; this.picture = picture; this.placer = placer;
        setContentDescription("Prent");
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (width == 0) width = getResources().getDisplayMetrics().widthPixels;
        int height = picture == null || picture.getWidth() == 0 ? width * 3 / 4 : width * picture.getHeight() / picture.getWidth();
        setMeasuredDimension(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (picture != null) canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), paint);
        else { paint.setColor(Color.LTGRAY); canvas.drawRect(0, 0, width, height, paint); }
        float radius = Math.max(12, width / 30f);
        paint.setTextSize(radius * 1.2f);
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.optJSONObject(i);
            if (p == null) continue;
            float x = (float) (p.optDouble("x") * width), y = (float) (p.optDouble("y") * height);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == selected ? 0xFFB08A48 : 0xCC6B2038);
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i + 1), x - radius / 2, y + radius / 2, paint);
            if (i < labels.length && labels[i] != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(labels[i], x + radius * 1.2f, y + radius / 2, paint);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || getWidth() == 0 || getHeight() == 0) return true;
        double x = Math.min(1, Math.max(0, event.getX() / getWidth())), y = Math.min(1, Math.max(0, event.getY() / getHeight()));
        activity.safe(() -> placer.place(x, y));
        return true;
    }
}
