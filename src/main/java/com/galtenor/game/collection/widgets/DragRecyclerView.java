/*
 * Lets the user move an item of a RecyclerView to another position once startDrag is called. It
 * enters edit mode, draws the pressed item into a bitmap and shows it in a floating window added
 * through WindowManager. In edit mode, onTouchEvent moves that image with the finger. Each move
 * finds the item under the touch and animates the items in between one slot toward the gap. When
 * the target's animation ends, the OnExchangeDataListener swaps the data and the adapter is
 * refreshed. A main-thread runnable scrolls the list while the image pokes out of its visible
 * bounds. Up or cancel removes the image and leaves edit mode.
 */
package com.galtenor.game.collection.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * 实现桌面长按拖动图标，类似于ios桌面，拖动时其它图标依次移动，还能自动滚动桌面
 */
public class DragRecyclerView extends RecyclerView {

    /**
     * Item是否可以拖动的，true--可以拖动
     */
    private boolean editMode = false;
    /**
     * 正在被拖动
     */
    private boolean dragging = false;
    /**
     * 松手时是否落在某个item上
     */
    private boolean dropped = false;

    /**
     * True from startDrag until the finger first leaves the dragged item's bounds; cleared again
     * by resetState.
     */
    private boolean touchingItem = false;
    /**
     * 是否正在执行动画
     */
    private boolean animating = false;

    /**
     * toString of the animation started on the target item; the shared listener compares against
     * it to tell which animation start and end drive the swap.
     */
    private String pendingAnimationTag;

    /**
     * Bound to the main looper so auto-scroll steps run on the UI thread alongside touch handling.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 滚动速度
     */
    private static final int speed = 150;
    /**
     * Moves within 2 px of the pressed item's centre on both axes do not move the image.
     */
    private static final int TOUCH_OFFSET = 2;
    /**
     * 刚开始拖拽的item对应的View
     */
    private View dragView;

    /**
     * 镜像
     */
    private ImageView dragImage;
    private Vibrator vibrator;

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragParams;
    private Bitmap dragBitmap;
    /**
     * 触摸点在控件内的坐标
     */
    private int touchY, touchX;
    private int itemWidth, itemHeight;
    private int startRawY;
    /**
     * Screen coordinates of the latest move, used to place the floating window.
     */
    private int rawX;
    private int rawY;
    /**
     * RecyclerView自动滚动的方向
     */
    private int scrollDirection;

    /**
     * 长按item的中心坐标
     */
    private int centerY, centerX;
    /**
     * 长按的index，也就是即将被拖动的item的index
     */
    private int pressedPosition;
    /**
     * 表示当前镜像所在的位置
     */
    private int currentPosition;

    /**
     * 原始的position
     */
    private int originalPosition;
    /**
     * 触摸点相对item左上角的偏移
     */
    private int touchOffsetY;
    private int touchOffsetX;

    /**
     * Each run compares the image's window y with the list's visible rectangle. While the image
     * sticks out above or below, it scrolls 150 px that way and reposts itself every 50 ms. Once
     * the image is inside, it scrolls by 0 and stops repeating.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {

            int offset = 0;
            final Rect rect = new Rect();
            getGlobalVisibleRect(rect);
            final int top = getDragImageTop();
            final int bottom = getDragImageBottom();
            // Dropping pending copies first keeps a single loop running, since moveDragImage posts
            // the runnable again on every move.
            handler.removeCallbacks(this);
            if (top < rect.top) {
                offset = -speed;
                handler.postDelayed(this, 50);
            } else if (bottom > rect.bottom) {
                offset = speed;
                handler.postDelayed(this, 50);
            }
            scrollBy(0, offset);
        }
    };

    OnRequestScrollListener requestScrollListener;
    /**
     * Cached value; 0 means not found yet, so the lookup repeats on each call until it yields a
     * non-zero height.
     */
    private int statusBarHeight;

    public DragRecyclerView(Context context) {
        this(context, null);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        resetState();
    }

    /**
     * Both services are fetched once here; startDrag vibrates and the drag image is added and
     * moved through the window manager.
     */
    public void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * First uses the top of the window's visible frame. If that is 0, it reads the
     * status_bar_height resource id from the platform's internal dimen class by reflection and
     * converts it to pixels. Any exception is printed and leaves the value 0.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            Rect frame = new Rect();
            this.getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
            try {
                if (statusBarHeight == 0) {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object obj = c.newInstance();
                    Field field = c.getField("status_bar_height");
                    int x = Integer.parseInt(field.get(obj).toString());
                    statusBarHeight = getContext().getResources().getDimensionPixelSize(x);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout resizes the pool for view type 0 to the number of children currently on
        // screen.
        getRecycledViewPool().setMaxRecycledViews(0, getChildCount());
    }

    private void resetState() {
        editMode = false;
        dragging = false;
        dropped = false;
        touchingItem = false;
        animating = false;
    }

    /**
     * Leaving edit mode clears every drag flag, so the next touch goes back to normal RecyclerView
     * handling.
     */
    private void setEditMode(boolean mode) {
        this.editMode = mode;
        if (!editMode) {
            resetState();
        }
    }

    public void exitEditMode() {
        setEditMode(false);
    }

    /**
     * Edit mode is entered even when there is no layout manager or the position has no laid-out
     * view. In that case no drag starts, and move events are swallowed until the next up or
     * cancel.
     */
    public void startDrag(int position) {
        setEditMode(true);
        final RecyclerView.LayoutManager manager = getLayoutManager();
        if (manager == null) {
            return;
        }
        final View view = manager.findViewByPosition(position);
        if (view == null) {
            return;
        }
        touchingItem = true;
        // The item's centre, in list coordinates, stands in for the touch point. Offsets are
        // measured from it, so the floating image is drawn with the finger at its centre.
        centerX = view.getLeft() + view.getWidth() / 2;
        centerY = view.getTop() + view.getHeight() / 2;
        pressedPosition = position;
        if (pressedPosition != -1 && canDrag(pressedPosition)) {
            dragView = view;
            itemWidth = dragView.getRight() - dragView.getLeft();
            itemHeight = dragView.getBottom() - dragView.getTop();
            touchOffsetY = centerY - dragView.getTop();
            touchOffsetX = centerX - dragView.getLeft();
            dragging = true;
            dropped = false;
            // currentPosition follows the slot under the image, while originalPosition is the slot
            // the dragged data occupies now; both start at the pressed position.
            currentPosition = originalPosition = pressedPosition;
            vibrator.vibrate(50);
            if (dragView != null) {
                dragBitmap = createItemBitmap(pressedPosition);
                showDragImage(dragBitmap, view);
            }
        }
    }

    /**
     * 显示item镜像
     */
    private void showDragImage(final Bitmap bitmap, View view) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        dragParams = new WindowManager.LayoutParams();
        dragParams.format = PixelFormat.TRANSLUCENT;
        dragParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragParams.x = location[0];
        dragParams.y = location[1] - getStatusBarHeight();
        dragParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; //不可获得焦点 //不可触摸
        dragImage = new ImageView(getContext());
        dragImage.setImageBitmap(bitmap);
        final WindowManager.LayoutParams l = new WindowManager.LayoutParams();
        l.gravity = Gravity.CENTER;
        dragImage.setLayoutParams(l);
        windowManager.addView(dragImage, dragParams);

    }

    private int getDragImageTop() {
        return dragParams.y;
    }

    private int getDragImageBottom() {
        return dragParams.y + dragImage.getHeight();
    }

    /**
     * Outside edit mode the list behaves normally. In edit mode every event is consumed, so the
     * list does not scroll by itself while an item is dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragView == null) {
                    return true;
                }
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                rawX = (int) ev.getRawX();
                rawY = (int) ev.getRawY();

                if (!isInsideView(dragView, touchX, touchY) && touchingItem) {
                    touchingItem = false;
                }
                if (dragging && dragImage != null) {
                    if (dragView == null) {
                        return true;
                    }
                    // The image only follows the finger once it is more than TOUCH_OFFSET pixels
                    // from the item's centre on at least one axis.
                    if (Math.abs(touchX - centerX) > TOUCH_OFFSET || Math.abs(touchY - centerY) > TOUCH_OFFSET) {
                        if (rawY - startRawY > 0) {
                            scrollDirection = 1;
                        } else {
                            scrollDirection = -1;
                        }
                        moveDragImage();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The auto-scroll loop is stopped before dropping, so it cannot read dragParams
                // after the image is gone. A cancelled gesture ends the drag the same way.
                handler.removeCallbacks(autoScrollRunnable);
                if (dragging && dragImage != null) {
                    drop(originalPosition, currentPosition);
                    dragging = false;
                }
                // Every ACTION_UP or ACTION_CANCEL leaves edit mode and resets all flags, whether or
                // not a drag happened.
                exitEditMode();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 把指定position对应的item的View生成镜像
     */
    protected Bitmap createItemBitmap(int position) {
        // Maps an adapter position to a child index by subtracting the first visible position; for
        // example, position 7 with first visible 4 is child 3.
        final View view = getChildAt(position - getFirstVisiblePosition());
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        return bmp;
    }

    /**
     * Subclasses can return false to keep an item from being picked up or used as a target;
     * startDrag and updateDragTarget both check it.
     */
    protected boolean canDrag(int itemPosition) {
        return true;
    }

    /**
     * Bounds are inclusive on every edge and use the view's position in the list, the same space
     * as MotionEvent.getX and getY.
     */
    private boolean isInsideView(View view, int x, int y) {
        final int left = view.getLeft();
        final int top = view.getTop();
        final int right = left + view.getWidth();
        final int bottom = top + view.getHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * 更新镜像的位置
     */
    private void moveDragImage() {
        dragParams.x = rawX - touchOffsetX;
        dragParams.y = rawY - touchOffsetY - getStatusBarHeight();

        windowManager.updateViewLayout(dragImage, dragParams);

        // No new target is picked while the previous swap is still animating, so animations from
        // fast moves do not pile up.
        if (!animating) {
            updateDragTarget(touchX, touchY);
        }

        handler.post(autoScrollRunnable);
    }

    /**
     * 对item更换位置
     *
     * @param x 点击上位置的横坐标
     * @param y 点击位置的纵坐标
     */
    private void updateDragTarget(int x, int y) {
        // Finds the item under the touch and, if it is a draggable slot other than
        // originalPosition, animates every item from the one after originalPosition up to the
        // target one slot back toward the dragged item. Linear managers count as one column.
        final RecyclerView.LayoutManager manager = getLayoutManager();
        int spanCount = 1;
        if (manager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) manager).getSpanCount();
        }
        int position = findPositionAt(x, y);
        if (position != originalPosition && position != -1 && canDrag(position)) {
            final int from = originalPosition;
            currentPosition = position;
            final View newView = getChildAt(currentPosition - getFirstVisiblePosition());
            Log.i("DragRecyclerView", "new view: " + newView + " position:" + (currentPosition - getFirstVisiblePosition()));
            View oldView = getChildAt(from - getFirstVisiblePosition());
            Log.i("DragRecyclerView", "old view: " + oldView + " position:" + (from - getFirstVisiblePosition()));
            // Example with 4 columns, from 1 to 6: distance 5. Items 2 and 3 shift left one width.
            // Item 4 starts a row, so it moves right 3 widths and up one row. Items 5 and 6 shift
            // left one width.
            int distance = currentPosition - from;
            if (distance == 0) {
                return;
            }
            final boolean isNext = distance > 0;
            distance = Math.abs(distance);
            float dragDistanceX = 0, dragDistanceY = 0;
            float startDistanceY = 0, startDistanceX = 0;
            // Both ratios equal 1 for any non-zero item size, so the offsets are whole multiples
            // of each view's own size, as RELATIVE_TO_SELF expects.
            final float width = 1f * itemWidth / itemWidth;
            final float height = 1f * itemHeight / itemHeight;
            for (int i = 1; i <= distance; i++) {
                int animationPosition = isNext ? from + i : from - i;
                if (animationPosition / spanCount == from / spanCount) {
                    dragDistanceX = isNext ? -width : width;

                    if (startDistanceY != 0) {
                        dragDistanceY = 0;
                    } else {
                        startDistanceY = dragDistanceY = 0;
                        startDistanceX = isNext ? width : -width;
                    }
                } else {
                    // Forward, an item in the first column jumps to the last column of the row
                    // above. Backward, an item in the last column jumps to the first column of the
                    // row below.
                    if ((animationPosition % spanCount == 0 && isNext) || ((animationPosition + 1) % spanCount == 0 && !isNext)) {
                        dragDistanceX = isNext ? (spanCount - 1) * width : (1 - spanCount) * width;
                        dragDistanceY = isNext ? -height : height;
                        startDistanceY = isNext ? height : -height;
                        startDistanceX = 0;
                    } else {
                        dragDistanceX = isNext ? -width : width;
                        if (startDistanceY != 0) {
                            dragDistanceY = 0;
                        } else {
                            startDistanceY = dragDistanceY = 0;
                            startDistanceX = isNext ? width : -width;
                        }
                    }
                }
                // 只在向后拖动时成立：最后一个item正好落在本行末尾
                if (isNext && i == spanCount - 1 && i == distance) {
                    startDistanceY = isNext ? height : -height;
                    startDistanceX = isNext ? -1f : 1f;
                }
                final View animationView = getChildAt(animationPosition - getFirstVisiblePosition());
                if (animationView != null) {
                    Log.i("DragRecyclerView", "animationView index: " + (animationPosition - getFirstVisiblePosition()));
                    View fromView = getChildAt(from - getFirstVisiblePosition());
                    final Animation animation = createMoveAnimation(dragDistanceX, dragDistanceY);

                    animationView.startAnimation(animation);

                    // Only the target item records its animation's tag and builds dragAnimation
                    // for the dragged item's view, using the start offsets collected over the
                    // loop.
                    if (animationPosition == currentPosition) {
                        pendingAnimationTag = animationView.getAnimation().toString();
                        dragAnimation = createMoveAnimation(startDistanceX, startDistanceY);
                    }

                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Set as soon as any animation starts, which stops moveDragImage from
                            // picking another target until the swap is done.
                            animating = true;
                            if (animation.toString().equalsIgnoreCase(pendingAnimationTag)) {
                                if (dragAnimation != null) {
                                    // The same listener is reused for dragAnimation; its toString
                                    // does not match the tag, so its own start and end never
                                    // trigger the swap.
                                    dragAnimation.setAnimationListener(this);
                                    fromView.startAnimation(dragAnimation);
                                }
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animationView.clearAnimation();
                            // Only the end of the target's animation commits the move. It clears
                            // animations and reports from and currentPosition to the listener.
                            // currentPosition becomes the new originalPosition, so the next move
                            // counts from there. animating is then released and the adapter
                            // refreshed so views rebind to the swapped data.
                            if (animation.toString().equalsIgnoreCase(pendingAnimationTag)) {
                                fromView.clearAnimation();
                                if (exchangeListener != null) {
                                    exchangeListener.exchangeData(from, currentPosition);
                                }
                                originalPosition = currentPosition;
                                animating = false;
                                Log.i("DragRecyclerView", "old view:" + oldView + "\n new view:" + newView);
                                for (int i = 0; i < getChildCount(); i++) {
                                    final View child = getChildAt(i);
                                    if (child != null) {
                                        child.clearAnimation();
                                    }
                                }
                                if (getAdapter() != null)
                                    getAdapter().notifyDataSetChanged();
                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * dragDistanceX is percentage of view width/height
     *
     * @param dragDistanceX is offset X
     * @param dragDistanceY is offset Y
     * @return {@link TranslateAnimation}
     */
    public Animation createMoveAnimation(float dragDistanceX, float dragDistanceY) {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                dragDistanceX, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, dragDistanceY);
        // Without fill-after, each view snaps back to its slot after 300 ms; the adapter refresh
        // that follows the swap is what shows the new order.
        anim.setFillAfter(false);
        final int duration = 300;
        anim.setDuration(duration);
        return anim;
    }

    /**
     * Runs on up or cancel. It sets dropped when the target slot has a visible child, removes the
     * floating image, clears dragView and refreshes the adapter. Subclasses can override it to act
     * on the final positions.
     */
    protected void drop(int from, int to) {
        View dropView = getChildAt(to - getFirstVisiblePosition());
        Log.i("DragRecyclerView", "drop view:" + dropView + "\n index:" + indexOfChild(dropView));
        if (dropView != null) {
            dropped = true;
        }
        removeDragImage();
        dragView = null;
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();


    }

    /**
     * 移除绘图镜像
     */
    private void removeDragImage() {
        // The null check makes a second call do nothing; the bitmap is recycled only after the
        // window showing it is gone.
        if (dragImage != null) {
            windowManager.removeView(dragImage);
            dragImage = null;
            if (dragBitmap != null && !dragBitmap.isRecycled()) {
                dragBitmap.recycle();
                dragBitmap = null;
            }
        }
    }

    /**
     * 获取第一个可见的position
     */
    private int getFirstVisiblePosition() {
        // GridLayoutManager extends LinearLayoutManager, so both branches call the same method;
        // any other manager yields 0, making positions equal child indexes.
        final RecyclerView.LayoutManager manager = getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            return ((GridLayoutManager) manager).findFirstVisibleItemPosition();
        } else if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        }
        return 0;
    }

    /**
     * 通过坐标获取Position
     */
    private int findPositionAt(int x, int y) {
        // Takes list coordinates; returns -1 when the point is over no child, for example in a gap
        // between items.
        final View view = findChildViewUnder(x, y);
        if (view == null) return -1;
        return indexOfChild(view) + getFirstVisiblePosition();
    }

    /**
     * Receives each committed swap; the data change it makes is what the following
     * notifyDataSetChanged displays.
     */
    private OnExchangeDataListener exchangeListener;

    public void setExchangeDataListener(OnExchangeDataListener l) {
        this.exchangeListener = l;
    }

    public void setRequestScrollListener(OnRequestScrollListener l) {
        this.requestScrollListener = l;
    }

    public interface OnExchangeDataListener {
        /**
         * 交换数据
         */
        public void exchangeData(int fromPosition, int toPosition);
    }

    public interface OnRequestScrollListener {
    }

    /**
     * Animation for the dragged item's own view, replaced each time a target item starts
     * animating.
     */
    private Animation dragAnimation;

}
