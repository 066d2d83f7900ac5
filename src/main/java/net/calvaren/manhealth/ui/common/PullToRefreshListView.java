/*
 * A ListView with a pull-down header: the header row is inflated and measured in init, then hidden
 * by a top padding of minus its own height. While a listener is set and the list sits at its top,
 * touch moves drive a state field through DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH, revealing
 * the header by a third of the finger's travel and swapping arrow, spinner and tip through
 * changeHeaderViewByState. Lifting the finger in RELEASE_TO_REFRESH enters REFRESHING and calls
 * onRefresh. The owner must then call onRefreshCompleted, because moves and lifts do nothing to
 * the state while it is REFRESHING. onScroll keeps firstItemIndex current so a pull can only start
 * when the first row is showing.
 */
package net.calvaren.manhealth.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.calvaren.manhealth.R;

/***
 * 自定义的ListView，实现了下拉刷新的功能
 */
public class PullToRefreshListView extends ListView implements  AbsListView.OnScrollListener{
    /**
     * Every constructor calls init after super, so the header, scroll listener and animations
     * exist however the view is created.
     */
    public PullToRefreshListView(Context context) {
        super(context);
        init(context, null);

    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public PullToRefreshListView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);

    }

    /***
     * 刷新数据接口
     */
    public interface OnRefreshListener {
        /***
         * 刷新数据
         */
        public abstract void onRefresh();
    }

    private static final String TAG = PullToRefreshListView.class.getName();

    /**
     * States are compared only for equality, so the numbers need only differ from one another.
     */
    private final static int RELEASE_TO_REFRESH = 2;
    private final static int PULL_TO_REFRESH = 1;
    private final static int REFRESHING = 4;
    private final static int DONE = 0;
    private final static int LOADING = 3;

    /**
     * Finger travel is divided by this in integer math before it moves the header, e.g. a 150px
     * drag moves the header 50px.
     */
    private final static int RATIO = 3;

    private static final int ICON_REFRESH_ARROW_DOWN = R.drawable.pull_list_msg_indicator_arrow_down;
    private static final int ICON_REFRESH_ARROW_UP = R.drawable.pull_list_msg_indicator_arrow_up;

    private LayoutInflater inflater;

    private LinearLayout layoutHead;
    private ImageView ivRefreshArrow;
    private ProgressBar pbLoading;
    private TextView tvRefreshTip;

    private Animation animationPullToRelease;
    private Animation animationReleaseToPull;

    /**
     * Measured once in init; a top padding of minus this hides the header fully and a padding of 0
     * shows it exactly.
     */
    private int headContentHeight; // Header's height
    private int headContentWidth; // Header's width
    private int state;
    /**
     * True once startY holds the touch start of the current gesture; cleared when the finger lifts
     * or the gesture is cancelled.
     */
    private boolean isRecorded;
    private int startY;
    /**
     * Written by onScroll; 0 means the header row is the first visible item, the only position
     * where a pull may begin.
     */
    private int firstItemIndex;
    /**
     * Stays false until setOnRefreshListener runs, so onTouchEvent passes every event straight to
     * the ListView before that.
     */
    private boolean isRefreshable;
    /**
     * Set when the header goes from PULL to RELEASE, so that a later return to PULL plays the
     * reverse arrow animation once.
     */
    private boolean isReleaseToPull;

    private OnRefreshListener refreshListener;

    private void init(Context context, AttributeSet attrs) {
        headContentWidth = headContentHeight = 0;

        inflater = LayoutInflater.from(context);
        layoutHead = (LinearLayout) inflater.inflate(R.layout.pulldown_refresh_head,
                null);
        tvRefreshTip = (TextView) layoutHead.findViewById(R.id.refresh_tip_tv);
        pbLoading = (ProgressBar) layoutHead.findViewById(R.id.loading_pb);
        ivRefreshArrow = (ImageView) layoutHead.findViewById(R.id.arrow_iv);

        // The view has not been laid out yet, so it is measured by hand; without this the measured
        // height would be 0 and the header would never hide.
        measureHeadView(layoutHead);
        headContentHeight = layoutHead.getMeasuredHeight();
        headContentWidth = layoutHead.getMeasuredWidth();
        layoutHead.setPadding(0, headContentHeight * -1, 0, 0);
        layoutHead.invalidate();

        Log.v("size", "width:" + headContentWidth + " height:" + headContentHeight);

        // Passing false makes the header row unselectable, so taps on it are not treated as item
        // clicks.
        addHeaderView(layoutHead, null, false);
        // The list listens to its own scrolling only to keep firstItemIndex up to date.
        setOnScrollListener(this);

        state = DONE;
        isRefreshable = false;

        animationPullToRelease = AnimationUtils.loadAnimation(context, R.anim.refresh_pull_to_release);
        animationReleaseToPull = AnimationUtils.loadAnimation(context, R.anim.refresh_release_to_pull);
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        isRefreshable = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Runs the refresh state machine and then always hands the event to the ListView, so normal
     * scrolling still happens during a pull.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (isRefreshable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press below the top is not recorded; ACTION_MOVE records the start later,
                    // once scrolling reaches the top.
                    if (firstItemIndex == 0 && !isRecorded) {
                        isRecorded = true;
                        startY = (int) event.getY();
                    }
                    break;

                // A parent taking over the gesture ends it as a lift of the finger does.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Lifting in PULL_TO_REFRESH collapses the header without refreshing; only
                    // RELEASE_TO_REFRESH starts a refresh, and the header state is set before the
                    // listener is called.
                    if (state != REFRESHING && state != LOADING) {
                        if (state == PULL_TO_REFRESH) {
                            state = DONE;
                            changeHeaderViewByState();
                        }
                        if (state == RELEASE_TO_REFRESH) {
                            state = REFRESHING;
                            changeHeaderViewByState();
                            if (refreshListener != null) {
                                refreshListener.onRefresh();
                            }
                        }
                    }
                    isRecorded = false;
                    isReleaseToPull = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) event.getY();
                    // If the press began while the list was scrolled down, the first move that
                    // finds the list at the top becomes the start point.
                    if (!isRecorded && firstItemIndex == 0) {
                        isRecorded = true;
                        startY = tempY;
                        Log.v(TAG, "MOVE - Y:" + startY);
                    }
                    // The if blocks below run in sequence, so a state changed in one block is
                    // checked again by the next within the same event, e.g. DONE becomes PULL and
                    // then gets its padding set at once.
                    if (state != REFRESHING && isRecorded && state != LOADING) {
                        // 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动
                        // 可以松手去刷新了
                        if (state == RELEASE_TO_REFRESH) {
                            setSelection(0);
                            // With a 60px header, a 150px drag gives 50, below 60, so the header
                            // drops back to PULL; a drag of 0 or upward goes straight to DONE.
                            if (((tempY - startY) / RATIO < headContentHeight)
                                    && (tempY - startY) > 0) {
                                state = PULL_TO_REFRESH;
                                changeHeaderViewByState();
                                Log.v(TAG, "MOVE - RELEASE -> PULL");
                            } else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState();
                                Log.v(TAG, "MOVE - RELEASE -> DONE");
                            }
                        }

                        if (state == PULL_TO_REFRESH) {
                            setSelection(0);
                            // 可以松手去刷新了
                            if (((tempY - startY) / RATIO) >= headContentHeight) {
                                state = RELEASE_TO_REFRESH;
                                isReleaseToPull = true;
                                changeHeaderViewByState();
                                Log.v(TAG, "MOVE - PULL -> RELEASE");
                            }
                            // 推到顶了
                            else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState();
                                Log.v(TAG, "MOVE - PULL -> DONE");
                            }
                        }

                        // 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
                        if (state == DONE) {
                            if (tempY - startY > 0) {
                                state = PULL_TO_REFRESH;
                                changeHeaderViewByState();
                                Log.v(TAG, "MOVE - DONE -> PULL");
                            }
                        }

                        // With a 60px header and a 150px drag the padding is -60 + 50 = -10, so
                        // 50px of the header shows and 10px stays hidden.
                        if (state == PULL_TO_REFRESH) {
                            layoutHead.setPadding(0, -1 * headContentHeight
                                    + (tempY - startY) / RATIO, 0, 0);
                            Log.v(TAG, "MOVE - PULL");
                        }

                        // Past the threshold the padding turns positive, e.g. a 240px drag gives
                        // 80 - 60 = 20px of empty space above the fully shown header.
                        if (state == RELEASE_TO_REFRESH) {
                            layoutHead.setPadding(0, (tempY - startY) / RATIO
                                    - headContentHeight, 0, 0);
                            Log.v(TAG, "MOVE - RELEASE");
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Works out specs the way a parent would. The parent spec 0 is UNSPECIFIED with size 0, so a
     * fixed width in the params stays exact, and MATCH_PARENT or WRAP_CONTENT leave the width
     * free.
     */
    private void measureHeadView(View headView) {
        ViewGroup.LayoutParams layoutParam = headView.getLayoutParams();
        // A view inflated with a null root has no layout params, so the default is full width and
        // content height.
        if (layoutParam == null) {
            layoutParam = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0,
                layoutParam.width);
        int lpHeight = layoutParam.height;
        int childHeightSpec;
        // Only a positive fixed height is forced; WRAP_CONTENT, MATCH_PARENT or 0 measure
        // unbounded, so the result is the content's own height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        headView.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Updates the header widgets for the current state. Only DONE and REFRESHING set the padding
     * here; during a drag, onTouchEvent sets it.
     */
    private void changeHeaderViewByState() {
        switch (state) {
            case RELEASE_TO_REFRESH:
                Log.v(TAG, "state: RELEASE_TO_REFRESH!");

                ivRefreshArrow.setVisibility(View.VISIBLE);
                // The running animation is cleared first, so the flip animation starts from the
                // arrow's rest position.
                ivRefreshArrow.clearAnimation();
                ivRefreshArrow.setBackgroundResource(ICON_REFRESH_ARROW_UP);
                ivRefreshArrow.startAnimation(animationPullToRelease);
                pbLoading.setVisibility(View.GONE);
                tvRefreshTip.setVisibility(View.VISIBLE);
                tvRefreshTip.setText(R.string.release_to_refresh);
                break;

            case PULL_TO_REFRESH:
                Log.v(TAG, "state: PULL_TO_REFRESH!");
                ivRefreshArrow.setVisibility(View.VISIBLE);
                ivRefreshArrow.setBackgroundResource(ICON_REFRESH_ARROW_DOWN);
                ivRefreshArrow.clearAnimation();
                pbLoading.setVisibility(View.GONE);
                tvRefreshTip.setVisibility(View.VISIBLE);
                tvRefreshTip.setText(R.string.pulldown_to_refresh);

                // Only a move back from RELEASE_TO_REFRESH plays the reverse animation; entering
                // PULL from DONE shows the down arrow still.
                if (isReleaseToPull) {
                    isReleaseToPull = false;
                    ivRefreshArrow.clearAnimation();
                    ivRefreshArrow.startAnimation(animationReleaseToPull);
                }
                break;

            case REFRESHING:
                Log.v(TAG, "state: REFRESHING!");

                // Padding 0 keeps the header exactly visible for the whole refresh, whatever the
                // finger did.
                layoutHead.setPadding(0, 0, 0, 0);

                pbLoading.setVisibility(View.VISIBLE);
                ivRefreshArrow.setVisibility(View.GONE);
                ivRefreshArrow.clearAnimation();
                ivRefreshArrow.setBackgroundResource(ICON_REFRESH_ARROW_DOWN);
                tvRefreshTip.setVisibility(View.VISIBLE);
                tvRefreshTip.setText(R.string.refresh_loading);
                break;

            case DONE:
                Log.v(TAG, "state: DONE!");

                // Hides the header again and undoes any padding left over from a pull or a
                // refresh.
                layoutHead.setPadding(0, -1 * headContentHeight, 0, 0);

                pbLoading.setVisibility(View.GONE);
                ivRefreshArrow.setVisibility(View.GONE);
                ivRefreshArrow.clearAnimation();
                tvRefreshTip.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only the first visible index is kept; the other scroll values are not used.
        firstItemIndex = firstVisibleItem;
    }

    /*
	 * 刷新完成后调用，恢复视图状态
	 */
    public void onRefreshCompleted() {
        // Until this is called the state stays REFRESHING and every later pull is ignored, so the
        // refresh owner must call it when its work ends, including on failure.
        state = DONE;
        changeHeaderViewByState();
    }
}
