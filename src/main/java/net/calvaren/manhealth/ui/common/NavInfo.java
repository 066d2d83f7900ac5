/*
 * Wires a shared title bar layout. It looks up eight views by fixed ids, hides them all, then
 * shows only the title, left, right and second-right items that were given text or an icon,
 * forwarding their clicks to caller listeners. The three public initNav overloads differ only in
 * how many slots they configure. Each builds a fresh NavInfo through createNavInfo and then
 * applies the per-slot helpers, so any slot left unset stays hidden. On the right slots, text wins
 * over an icon. On the left, an icon sits beside text, or is shown alone in its own view. The
 * returned object gives callers the views for later changes such as setLeftIcon.
 */
package net.calvaren.manhealth.ui.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.calvaren.manhealth.R;

/**
 * Holds references to the bar's views and has no other state. Every getter returns null until
 * createNavInfo fills it.
 */
public class NavInfo {
    // layout components
    private ImageView ivLeft;
    private ImageView ivLeftSingle;
    private ImageView ivRight;
    private ImageView ivRightTwo;

    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvRightTwo;

    private TextView tvTitle;

    /**
     * When parentView is non-null, the ids are searched inside it, which suits a bar inside an
     * inflated or included view. Otherwise the activity's content is searched. Every id must exist
     * in the searched tree, because each view is dereferenced when it is hidden below.
     */
    private static NavInfo createNavInfo(Activity ctx, View parentView) {
        NavInfo nav = new NavInfo();

        if (parentView != null) {
            nav.setTvTitle((TextView) parentView.findViewById(R.id.title_tv));
            nav.setIvLeft((ImageView) parentView.findViewById(R.id.left_iv));
            nav.setTvLeft((TextView) parentView.findViewById(R.id.left_tv));
            nav.setIvRight((ImageView) parentView.findViewById(R.id.right_iv));
            nav.setTvRight((TextView) parentView.findViewById(R.id.right_tv));
            nav.setTvRightTwo((TextView) parentView.findViewById(R.id.right_two_tv));
            nav.setIvRightTwo((ImageView) parentView.findViewById(R.id.right_two_iv));
            nav.setIvLeftSingle((ImageView) parentView.findViewById(R.id.left_single_iv));
        } else {
            nav.setTvTitle((TextView) ctx.findViewById(R.id.title_tv));
            nav.setIvLeft((ImageView) ctx.findViewById(R.id.left_iv));
            nav.setTvLeft((TextView) ctx.findViewById(R.id.left_tv));
            nav.setIvRight((ImageView) ctx.findViewById(R.id.right_iv));
            nav.setTvRight((TextView) ctx.findViewById(R.id.right_tv));
            nav.setTvRightTwo((TextView) ctx.findViewById(R.id.right_two_tv));
            nav.setIvRightTwo((ImageView) ctx.findViewById(R.id.right_two_iv));
            nav.setIvLeftSingle((ImageView) ctx.findViewById(R.id.left_single_iv));
        }

        // init all to be hidden
        nav.getIvLeftSingle().setVisibility(View.GONE);
        nav.getTvLeft().setVisibility(View.GONE);
        nav.getIvLeft().setVisibility(View.GONE);
        nav.getTvTitle().setVisibility(View.GONE);
        nav.getTvRight().setVisibility(View.GONE);
        nav.getIvRight().setVisibility(View.GONE);
        nav.getTvRightTwo().setVisibility(View.GONE);
        nav.getIvRightTwo().setVisibility(View.GONE);

        return nav;
    }

    /**
     * A null or empty title leaves the title view hidden and does not clear its old text.
     */
    private static void initNavTitle(NavInfo nav, String title) {
        if (title != null && title.length() > 0) {
            nav.getTvTitle().setText(title);
            nav.getTvTitle().setVisibility(View.VISIBLE);
        }
    }

    /**
     * There are two layouts. With text, tvLeft shows it and ivLeft adds the icon beside it, and
     * both call the same listener. With no text, the icon goes to the separate ivLeftSingle view.
     * For example, left "Back" with leftIcon 0 shows only tvLeft, while left null with a nonzero
     * icon shows only ivLeftSingle. With neither, nothing is shown. The listener is called
     * directly, so it must be non-null whenever something is shown.
     */
    private static void initNavLeft(NavInfo nav, String left, int leftIcon, final OnClickLeft clickLeftListener) {
        if (left != null && left.length() > 0) {
            nav.getTvLeft().setText(left);
            nav.getTvLeft().setVisibility(View.VISIBLE);
            nav.getTvLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLeftListener.clickNavLeft();
                }
            });

            // A resource id of 0 means no icon.
            if (leftIcon != 0) {
                nav.getIvLeft().setImageResource(leftIcon);
                nav.getIvLeft().setVisibility(View.VISIBLE);
                nav.getIvLeft().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickLeftListener.clickNavLeft();
                    }
                });
            }
        } else if (leftIcon != 0) {
            nav.getIvLeftSingle().setImageResource(leftIcon);
            nav.getIvLeftSingle().setVisibility(View.VISIBLE);
            nav.getIvLeftSingle().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLeftListener.clickNavLeft();
                }
            });
        }
    }

    /**
     * Text takes precedence: with both right text and a nonzero icon, only the text view is shown
     * and the icon is ignored. The listener must be non-null whenever either view is shown.
     */
    private static void initNavRight(NavInfo nav, String right, int rightIcon, final OnClickRight clickRightListener) {
        if (right != null && right.length() > 0) {
            nav.getTvRight().setText(right);
            nav.getTvRight().setVisibility(View.VISIBLE);
            nav.getTvRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRightListener.clickNavRight();
                }
            });
        } else if (rightIcon != 0) {
            nav.getIvRight().setImageResource(rightIcon);
            nav.getIvRight().setVisibility(View.VISIBLE);
            nav.getIvRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRightListener.clickNavRight();
                }
            });
        }
    }

    /**
     * Applies the right slot's text-first rule to the second right-hand pair of views, with its
     * own listener.
     */
    private static void initNavRightTwo(NavInfo nav, String rightTwo, int rightTwoIcon, final OnClickRightTwo clickRightTwoListener) {
        if (rightTwo != null && rightTwo.length() > 0) {
            nav.getTvRightTwo().setText(rightTwo);
            nav.getTvRightTwo().setVisibility(View.VISIBLE);
            nav.getTvRightTwo().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRightTwoListener.clickNavRightTwo();
                }
            });
        } else if (rightTwoIcon != 0) {
            nav.getIvRightTwo().setImageResource(rightTwoIcon);
            nav.getIvRightTwo().setVisibility(View.VISIBLE);
            nav.getIvRightTwo().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickRightTwoListener.clickNavRightTwo();
                }
            });
        }
    }

    /**
     * Icon-only right slot. Passing null right text means initNavRight can only show ivRight, and
     * only when rightIcon is nonzero. The second right slot is never configured and stays hidden.
     */
    public static NavInfo initNav(Activity ctx, View parentView, String title,
                                  String left, int leftIcon,
                                  int rightIcon,
                                  final OnClickLeft clickLeftListener,
                                  final OnClickRight clickRightListener) {
        NavInfo nav = createNavInfo(ctx, parentView);

        // center title
        initNavTitle(nav, title);
        // left text and iconLeft
        initNavLeft(nav, left, leftIcon, clickLeftListener);
        // right iconRight
        initNavRight(nav, null, rightIcon, clickRightListener);

        return nav;
    }

    /**
     * Configures the title, left and right slots; the second right slot stays hidden.
     */
    public static NavInfo initNav(Activity ctx, View parentView, String title,
                                  String left, int leftIcon,
                                  String right, int rightIcon,
                                  final OnClickLeft clickLeftListener,
                                  final OnClickRight clickRightListener) {
        NavInfo nav = createNavInfo(ctx, parentView);

        // center title
        initNavTitle(nav, title);
        // left text and iconLeft
        initNavLeft(nav, left, leftIcon, clickLeftListener);
        // right text and iconRight
        initNavRight(nav, right, rightIcon, clickRightListener);

        return nav;
    }

    /**
     * Configures all four slots; each text and icon pair follows the same text-first rules as the
     * helpers.
     */
    public static NavInfo initNav(Activity ctx, View parentView, String title,
                                  String left, int leftIcon,
                                  String right, int rightIcon,
                                  final OnClickLeft clickLeftListener,
                                  final OnClickRight clickRightListener,
                                  String rightTwo, int rightTwoIcon,
                                  final OnClickRightTwo clickRightTwoListener) {
        NavInfo nav = createNavInfo(ctx, parentView);

        // center title
        initNavTitle(nav, title);
        // left text and iconLeft
        initNavLeft(nav, left, leftIcon, clickLeftListener);
        // right text and iconRight
        initNavRight(nav, right, rightIcon, clickRightListener);
        // right text and icon two
        initNavRightTwo(nav, rightTwo, rightTwoIcon, clickRightTwoListener);

        return nav;
    }

    /**
     * Implemented by CommonLoadingActivity, which finishes itself when this is called.
     */
    public interface OnClickLeft {
        void clickNavLeft();
    }

    public interface OnClickRight {
        void clickNavRight();
    }

    public interface OnClickRightTwo {
        void clickNavRightTwo();
    }

    public TextView getTvRight() {
        return tvRight;
    }

    public void setTvRight(TextView tvRight) {
        this.tvRight = tvRight;
    }

    public ImageView getIvLeftSingle() {
        return ivLeftSingle;
    }

    public void setIvLeftSingle(ImageView ivLeftSingle) {
        this.ivLeftSingle = ivLeftSingle;
    }

    /**
     * The init helpers treat only 0 as no icon, but here any id not greater than 0 hides ivLeft. A
     * positive id shows ivLeft even when no left text is visible. No click listener is attached
     * here, so ivLeft responds only if initNavLeft set a listener earlier.
     */
    public void setLeftIcon(int resId) {
        if (resId > 0) {
            getIvLeft().setVisibility(View.VISIBLE);
            getIvLeft().setImageResource(resId);
        } else {
            getIvLeft().setVisibility(View.GONE);
        }
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public void setTvTitle(TextView tvTitle) {
        this.tvTitle = tvTitle;
    }

    public ImageView getIvLeft() {
        return ivLeft;
    }

    public void setIvLeft(ImageView ivLeft) {
        this.ivLeft = ivLeft;
    }

    public ImageView getIvRight() {
        return ivRight;
    }

    public void setIvRight(ImageView ivRight) {
        this.ivRight = ivRight;
    }

    public TextView getTvLeft() {
        return tvLeft;
    }

    public void setTvLeft(TextView tvLeft) {
        this.tvLeft = tvLeft;
    }

    public ImageView getIvRightTwo() {
        return ivRightTwo;
    }

    public void setIvRightTwo(ImageView ivRightTwo) {
        this.ivRightTwo = ivRightTwo;
    }

    public TextView getTvRightTwo() {
        return tvRightTwo;
    }

    public void setTvRightTwo(TextView tvRightTwo) {
        this.tvRightTwo = tvRightTwo;
    }

}
