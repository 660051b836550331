/*
 * A vertical LinearLayout that inserts an inflated header as child 0, hidden by a negative top
 * margin equal to its height, and treats child 1 as the scrolling content. A downward move while
 * the content is at the top is intercepted, and the header margin then follows half the finger's
 * travel, switching between the pull and release labels at margin 0. Releasing at margin 0 or more
 * enters REFRESHING and calls the listener; the owner must call onHeaderRefreshComplete to hide
 * the header and allow drags again.
 */
package shopowner.taobao.com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import shopowner.taobao.com.R;

/**
 * 下拉刷新容器：内容在顶部时向下拉出刷新头，拉过头部高度后松开即刷新
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * State codes; they are only compared with each other.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private View mHeaderView;
	private TextView mHeaderTextView;
	private TextView mHeaderUpdateTextView;
	private ProgressBar mHeaderProgressBar;
	private int mHeaderViewHeight;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mLastMotionY;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderView.measure(0, 0);
		// measure(0, 0) measures unconstrained; the height, never below 60 pixels, is both the
		// hidden offset and the drag limit.
		mHeaderViewHeight = Math.max(mHeaderView.getMeasuredHeight(), 60);
		addView(mHeaderView, 0);
		// A top margin of minus the header height places it just above the visible area.
		setHeaderTopMargin(-mHeaderViewHeight);
	}

	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LinearLayout.LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/** 内容是否已在顶部 */
	private boolean isContentAtTop() {
		// Without a content child the view counts as at the top, so any downward drag opens the
		// header.
		if (getChildCount() < 2) {
			return true;
		}
		View content = getChildAt(1);
		if (content instanceof AbsListView) {
			AbsListView list = (AbsListView) content;
			// An empty list counts as at the top, as does a first row whose top is not above the
			// top padding; a partly scrolled-off first row does not.
			return list.getChildCount() == 0
					|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return content.getScrollY() == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Raw screen Y is used so the header moving this view does not shift the reference point.
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move is taken from the children; upward moves and any move during a
			// refresh stay with the content.
			return mHeaderState != REFRESHING && y - mLastMotionY > 0 && isContentAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events reaching this view during a refresh are consumed without moving the header.
		if (mHeaderState == REFRESHING) {
			return true;
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The margin moves by half the finger delta, clamped to ±height: height 60 at -60
			// dragged down 80 gives -20 (pull label); another 60 gives +10 (release label).
			int newTopMargin = Math.max(Math.min(getHeaderTopMargin() + (y - mLastMotionY) / 2, mHeaderViewHeight), -mHeaderViewHeight);
			setHeaderTopMargin(newTopMargin);
			// Labels change only when the margin crosses 0, not on every move.
			if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
				mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
				mHeaderState = RELEASE_TO_REFRESH;
			} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
				mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
				mHeaderState = PULL_TO_REFRESH;
			}
			// Storing y makes the next delta incremental rather than from the touch-down point.
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// At or past 0 the refresh starts; otherwise the header snaps back fully hidden.
			if (getHeaderTopMargin() >= 0) {
				headerRefreshing();
			} else {
				setHeaderTopMargin(-mHeaderViewHeight);
			}
			break;
		}
		return true;
	}

	/** 进入刷新状态并通知侦听器 */
	public void headerRefreshing() {
		// Public, so a refresh can also be started from code; the listener is called synchronously
		// after the header is fully shown at margin 0.
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	public void onHeaderRefreshComplete() {
		// Resetting the state to PULL_TO_REFRESH lets the next downward drag be intercepted again.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderProgressBar.setVisibility(View.INVISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderState = PULL_TO_REFRESH;
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		// A null text hides the update line but keeps its space, since INVISIBLE still takes part
		// in layout.
		if (lastUpdated != null) {
			mHeaderUpdateTextView.setVisibility(View.VISIBLE);
			mHeaderUpdateTextView.setText(lastUpdated);
		} else {
			mHeaderUpdateTextView.setVisibility(View.INVISIBLE);
		}
		onHeaderRefreshComplete();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}
}
