/*
 * Draws the Akihabara stage on a SurfaceView and manages up to 20 otaku seats that the player
 * clears by tapping. Seat occupancy and the last addition time are kept in SharedPreferences, so
 * surfaceCreated can rebuild the fans from the saved seats and add the ones that were due while
 * the screen was gone. surfaceChanged starts a render thread that redraws the background and
 * bobbing fans each frame, and surfaceDestroyed stops it and recycles the bitmaps. The fans list
 * is shared by the render thread and main-thread calls to addOtaku and removeOtaku under its own
 * lock. drawBackground sets backgroundRect and exit, which the other methods read, so the
 * background must be drawn before any fan is placed.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.akihabara;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.common.SoundManager;
import jp.lorvavo.nagisa.fourtynineshoujo.model.AkibaFan;
import jp.lorvavo.nagisa.fourtynineshoujo.model.FanPosition;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

/**
 * 秋葉原SurfaceViewのロジック
 */
public class AkihabaraSurfaceLogic implements SurfaceHolder.Callback, Runnable {

    /** 表示中のオタクを管理するオブジェクト */
    private final List<AkibaFan> fans = new ArrayList<AkibaFan>();

    /** サーフェイスホルダー */
    private SurfaceHolder holder;

    /**
     * Replaced by onActivityRestart and set to null in surfaceDestroyed.
     */
    private Context context;

    /**
     * Receives the re-posted addition message; set to null in surfaceDestroyed like context.
     */
    private Handler handler;

    /**
     * Screen size in pixels, read once in the constructor and used to scale the background.
     */
    private int displayWidth;

    private int displayHeight;

    /**
     * The display density factor, which scales the offsets and the bobbing height from dp to
     * pixels.
     */
    private float density;

    /**
     * Decoded again in each surfaceCreated and recycled in surfaceDestroyed.
     */
    private Bitmap background;

    /**
     * Decoded only when a new render thread starts.
     */
    private Bitmap otaku;

    /**
     * A null value means no render thread is running, and surfaceChanged uses that to start one.
     */
    private Thread thread;

    /** スレッド実行中フラグ */
    private volatile boolean isAlive = true;

    /** オタクの配置管理 */
    private boolean[] otakuPosition = new boolean[20];

    /**
     * Recomputed on every background draw. Its bottom edge is the baseline passed to FanPosition
     * when seats are placed.
     */
    private Rect backgroundRect;

    /**
     * The target rectangle that a tapped fan moves toward during its exit animation.
     */
    private Rect exit;

    /** Preferences オタクの配置状態維持用 */
    private final SharedPreferences preferences;

    private SoundManager soundManager;

    /**
     * Constructor
     */
    public AkihabaraSurfaceLogic(final Context context, final Handler h, final SurfaceView sv) {
        holder = sv.getHolder();
        // A translucent format lets the layout behind the surface show through transparent pixels.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);
        this.context = context;
        handler = h;
        displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;
        preferences = SharedPreferencesCompat.getSharedPreferences(context,
                PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
        soundManager = SoundManager.getInstance();
    }

    /**
     * The background is drawn once here to set backgroundRect, which fan placement reads below.
     * The seats are then loaded, missed additions are caught up, and a single timer message is
     * scheduled for the rest of the current cycle.
     */
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
    	background = BitmapFactory.decodeResource(context.getResources(), R.drawable.akihabara_background);
        Canvas canvas = surfaceHolder.lockCanvas();
        drawBackground(canvas, new Paint());
        surfaceHolder.unlockCanvasAndPost(canvas);

        // オタクをemptyに
        fans.clear();
        // オタクの座席状態は永続化ください
        loadOtakuPosition();
        // オタクの座席位置に従って画像描画
        for (int i = 0; i < otakuPosition.length; i++) {
            if (otakuPosition[i]) {
                // Seat index i is stored in the fan as 1-based position i + 1, and removeOtaku
                // converts it back.
                fans.add(new AkibaFan(i + 1, FanPosition.getOtakuPosition(context, i + 1, backgroundRect.bottom)));
            }
        }

        // 場所が空いていれば埋める
        boolean isFull = isTableFull();
        // 経過時間
        long currentTime = System.currentTimeMillis();
        // On the first run there is no saved time, so lastTime equals currentTime. Nothing is
        // caught up and the timer waits one full interval.
        long lastTime = preferences.getLong(PreferenceKey.LAST_ADD_TIME, currentTime);
        // With a 9000 ms interval and 25000 ms elapsed, the check passes and num is 2, so two
        // otaku are added. The next message is then due in 9000 - 25000 % 9000 = 2000 ms.
        if (!isFull && (currentTime - GameTime.ADD_OTAKU_INTERVAL) > lastTime) {
            // addOtaku does nothing once every seat is taken, so surplus iterations are harmless.
            int num = (int) ((currentTime - lastTime) / GameTime.ADD_OTAKU_INTERVAL);
            for (int i = 0; i < num; i++) {
                addOtaku();
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        // This overwrites the times that addOtaku stored during catch-up, so the next remainder is
        // counted from this moment.
        editor.putLong(PreferenceKey.LAST_ADD_TIME, currentTime);
        editor.commit();
        // This drops the message that onResume posted, so only one addition cycle is pending.
        handler.removeMessages(AkihabaraActivity.MESSAGE_ADD_OTAKU);
        handler.sendEmptyMessageDelayed(AkihabaraActivity.MESSAGE_ADD_OTAKU,
                GameTime.ADD_OTAKU_INTERVAL - (currentTime - lastTime) % GameTime.ADD_OTAKU_INTERVAL);
    }

    /**
     * 空席は存在しないか？
     */
    private boolean isTableFull() {
        // Returns true only when all 20 entries are true.
        boolean isMax = true;
        for (boolean pos : otakuPosition) {
            isMax = isMax && pos;
        }
        return isMax;
    }

    private int getMinimumIndex() {
        for (int i = 0; i < otakuPosition.length; i++) {
            if (!otakuPosition[i]) {
                return i;
            }
        }
        // Returns -1 only when the table is full. addOtaku checks isTableFull first, so it never
        // uses this value.
        return -1;
    }

    /**
     * Activityの再起動を受けコンテキストとハンドラを差し替える。
     * 
     * @param c コンテキスト
     * @param h ハンドラ
     */
    public void onActivityRestart(final Context c, final Handler h) {
        context = c;
        handler = h;
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

        // surfaceChanged can run more than once per surface, and the null check keeps a second
        // render thread from starting.
        if (thread == null) {
            otaku = BitmapFactory.decodeResource(context.getResources(), R.drawable.akihabara_otaku);
            // 表示用のThread作成・実行
            isAlive = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        // Clearing the flag and joining lets the render loop finish its current frame before the
        // bitmaps it draws are recycled.
        isAlive = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // do nothing.
        }
        // メモリリークに注意
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
        if (otaku != null && !otaku.isRecycled()) {
            otaku.recycle();
        }
        // onStart and onRestart supply these again.
        context = null;
        handler = null;
        thread = null;
    }

    /**
     * Each pass redraws the whole scene and then sleeps FRAME_TIME. The loop ends at the first
     * check after isAlive goes false.
     */
    public void run() {
        while (isAlive) {
            Paint paint = new Paint();
            Canvas c = holder.lockCanvas();
            // lockCanvas gives null while the surface cannot be drawn, so the loop waits one frame
            // and tries again.
            if (c == null) {
                try {
                    Thread.sleep(GameTime.FRAME_TIME);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            
            // 再描画
            drawBackground(c, paint);
            drawFan(c, paint);
            holder.unlockCanvasAndPost(c);

            // 次に呼び出すまで待つ
            try {
                Thread.sleep(GameTime.FRAME_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 背景画像を表示させる。
     * 
     * @param canvas キャンバス
     * @param paint ペイント情報
     */
    private void drawBackground(final Canvas canvas, final Paint paint) {
        Rect from = new Rect(0, 0, background.getWidth(), background.getHeight());
        // The image is shifted up by 50 dp. If its scaled height is less than the screen height,
        // the shift shrinks by the shortfall.
        int top = (int) (50 * density);
        // The image is scaled to the screen width. For example, a 720x1280 image on a 1080 px wide
        // screen gives bottom = 1920, and with density 3 and a 2000 px tall screen, top = 150 - 80
        // = 70, so the rect is (0, -70, 1080, 1850).
        int bottom = (int) (((background.getHeight() + 0.0) / background.getWidth()) * displayWidth);
        // 画面サイズより小さい場合、Top Bottom共に画面サイズになるように変更する。
        if (bottom < displayHeight) {
            top = top - (displayHeight - bottom);
        }
        backgroundRect = new Rect(0, 0 - top, displayWidth, bottom - top);
        // The ratio of screen width to image width, which scales the exit offsets.
        float zoom = (float) ((displayWidth + 0.0) / background.getWidth());
        // 出口
        int xx = (int) (density * 153 * zoom);
        int yy = backgroundRect.bottom - (int) (density * 300 * zoom);
        exit = new Rect(xx, yy, xx + (int) (density * 19 * zoom), yy + (int) (density * 21 * zoom));
        canvas.drawBitmap(background, from, backgroundRect, paint);
    }

    /**
     * 動的に動いているオタクを描画する。
     * 
     * @param canvas キャンバス
     * @param paint ペイント情報
     */
    private void drawFan(final Canvas canvas, final Paint paint) {
        // y軸移動
        float axisY = currentPosition(System.currentTimeMillis()) * density;
        Rect basic = new Rect(0, 0, otaku.getWidth(), otaku.getHeight());
        // The same lock as addOtaku and removeOtaku, so the list does not change during iteration.
        synchronized (fans) {
            for (AkibaFan fan : fans) {
                // Removed fans are drawn at their ending rect until they finish. Finished fans
                // stay in the list but are no longer drawn.
                if (!fan.isRemove()) {
                    RectF rect = fan.getRectF();
                    RectF dest = new RectF(rect.left, rect.top + axisY, rect.right, rect.bottom + axisY);
                    canvas.drawBitmap(otaku, basic, dest, paint);
                } else if (!fan.isFinish()) {
                    Rect rect = fan.getEndingRect();
                    canvas.drawBitmap(otaku, basic, rect, paint);
                }
            }
        }
    }

    /**
     * 2秒周期で上下するオタクのy軸移動量を返す。
     */
    private float currentPosition(long t) {
        // ふぁんが上下する高さ調整用
        int height = 5;
        // どのくらいかけて波を発生させるか 単位はms
        int beat = 2 * 1000;
        // beat周期の中のどの位置にいるか
        long currentTime = t % beat;
        // This is a triangle wave: t % 2000 = 0 gives -5, 1000 gives +5, 1500 gives 0, and it
        // falls back to -5 as the cycle wraps. drawFan multiplies the result by density.
        if (currentTime <= 1000) {
            return 4f * height / beat * currentTime - height;
        } else {
            return -4f * height / beat * currentTime + 3 * height;
        }
    }

    /**
     * preferencesオタクの配置状態をロードする。
     */
    private void loadOtakuPosition() {
        // A missing key defaults to true, so on the first run all 20 seats start occupied.
        for (int i = 0; i < 20; i++) {
            // 存在しない場合は存在させる
            otakuPosition[i] = preferences.getBoolean(PreferenceKey.OTAKU_POSITION + i, true);
        }
    }

    /**
     * preferencesオタクの配置状態を保存する。
     */
    private void saveOtakuPosition() {
        // All 20 seats are written together and committed synchronously on the calling thread.
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < 20; i++) {
            editor.putBoolean(PreferenceKey.OTAKU_POSITION + i, otakuPosition[i]);
        }
        editor.commit();
    }

    /**
     * Fills the lowest-numbered free seat. The handler calls this on each timer tick, and
     * surfaceCreated calls it during catch-up. It stores the addition time first and does nothing
     * when the table is full.
     */
    public void addOtaku() {
        synchronized (fans) {
            if (!isTableFull()) {
                // 最終追加時刻を記録する
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(PreferenceKey.LAST_ADD_TIME, System.currentTimeMillis());
                editor.commit();

                int p = getMinimumIndex();
                // This reads backgroundRect, so drawBackground must already have run for the
                // current surface.
                fans.add(new AkibaFan(p + 1, FanPosition.getOtakuPosition(context, p + 1, backgroundRect.bottom)));
                otakuPosition[p] = true;
                saveOtakuPosition();
            }
        }
    }

    /**
     * タップされた位置がオタクだったか調べて、オタクなら消す。
     * 
     * @param x タップされた座標X
     * @param y タップされた座標Y
     */
    public void removeOtaku(final int x, final int y) {
        // Fans already leaving are skipped even when hit, so a tap falls through to another fan
        // under the same point.
        synchronized (fans) {
            for (AkibaFan fan : fans) {
                if (fan.getRect().contains(x, y)) {
                    if (!fan.isRemove()) {
                        soundManager.playSoundEffect(context, R.raw.swipe);
                        fan.setRemove(true);

                        // The stored count rises by one for each fan removed. It is read and
                        // written as a pair under the preferences lock.
                        synchronized (preferences) {
                            SharedPreferences.Editor editor = preferences.edit();
                            int num = preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
                            num++;
                            editor.putInt(PreferenceKey.NUM_FAN_ON_STAGE, num);
                            editor.commit();
                        }

                        // 座席を開放
                        int position = fan.getPosition();
                        // The position is 1-based, so subtracting 1 gives the seat index. addOtaku
                        // can fill the freed seat while this fan is still animating out.
                        otakuPosition[position - 1] = false;
                        // オタクの座席状態は永続化ください
                        saveOtakuPosition();
                        // 消えるアニメーションを開始させる。
                        fan.setStart(GameTime.AKIHABARA_OTAKU_EXIT, 1000 / 30, exit);
                        // A single tap removes at most one fan.
                        break;
                    }
                }
            }
        }
    }

}
