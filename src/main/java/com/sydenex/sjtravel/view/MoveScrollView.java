/*
 * Makes a scroll view whose header image stretches while the user pulls down from the top, then
 * springs back on release. setImageBitMap fits the bitmap to the screen width and stores the base
 * size and matrix. Touch handling and a Handler then share startPoint, currentMatrix and scaleY:
 * moves enlarge the header, and the Handler replays a shrinking scale every 20 ms until the base
 * is restored. The header ImageView is found in the first child at inflation, so setImageBitMap
 * must run after inflation and before touches arrive.
 */
package com.sydenex.sjtravel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sydenex.sjtravel.R;

/**
 * 下拉时放大头部图片、松手后回弹的ScrollView
 */

public class MoveScrollView extends ScrollView {
	private View view;// 第一个子view
	/**
	 * True while rebound messages are running; a press during that time is ignored, so a drag
	 * cannot start from a half-restored matrix.
	 */
	private boolean isBacking = false;
	private ImageView image;
	private Context mContext;
	private int mode = 0;// 当前模式
	private final int MODE_DRAG = 1; // 拖拽事件
	private Matrix defaultMatrix = new Matrix();// 用于归位
	private Matrix currentMatrix = new Matrix();// 用于记录当前状态
	private Matrix matrix = new Matrix();
	private float imgHeight;// 图片的高度
	private float imgWidth;// 图片的宽度
	/**
	 * Pull distance in pixels that the rebound starts from; zero means no enlargement is pending.
	 */
	private float scaleY = 0;
	// 触摸的开始位置
	private PointF startPoint = new PointF();
	private static final int BACK_SCALE = 0;// 回到原来的位置
	private int displayWidth;
	private Bitmap bmp;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BACK_SCALE:
				// Same formula as the drag uses; for example, scaleY 200 with imgHeight 400 gives
				// (100 + 400) / 400 = 1.25.
				final float scale = (scaleY / 2 + imgHeight) / imgHeight;
				// 设置缩放的效果（类似于弹簧回弹）
				if (scaleY > 0) {
					isBacking = true;
					matrix.set(currentMatrix);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (imgWidth * scale),
							(int) (imgHeight * scale));
					image.setLayoutParams(lp);
					matrix.postScale(scale, scale, imgWidth / 2, 0);
					image.setImageMatrix(matrix);
					// Decay for scaleY 200: 99, 48.5, 23.25, 10.625, 4.3125, 1.15625, then below
					// zero. That gives seven scaled frames before the else branch resets
					// everything.
					scaleY = scaleY / 2 - 1;
					mHandler.sendEmptyMessageDelayed(BACK_SCALE, 20);
				} else {
					scaleY = 0;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) imgWidth,
							(int) imgHeight);
					image.setLayoutParams(lp);
					// Restores the width-fitted matrix from initHead rather than currentMatrix, so
					// the header ends at exactly its base size.
					matrix.set(defaultMatrix);
					image.setImageMatrix(matrix);
					isBacking = false;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	public MoveScrollView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public MoveScrollView(Context context, AttributeSet attrs) {

		super(context, attrs);
		mContext = context;
		initView();

	}

	public MoveScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();

	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager mWm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		mWm.getDefaultDisplay().getMetrics(dm);
		// Screen width in pixels, which is the width initHead fits the header bitmap to.
		displayWidth = dm.widthPixels;

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			view = getChildAt(0);
			// image是头部的图片
			image = (ImageView) view.findViewById(R.id.image);
		}
	}

	/**
	 * 将Bitmap设置到头部
	 * 
	 * @param bitmap
	 */
	public void setImageBitMap(Bitmap bitmap) {
		bmp = bitmap;
		initHead();
	}

	private void initHead() {
		/** 要设置滑动Bitmap 大小 */
		float scale = (float) displayWidth / bmp.getWidth();
		// For example, a 540-pixel-wide bitmap on a 1080-pixel screen gets scale 2, so a 360-pixel
		// height becomes imgHeight 720.
		imgHeight = bmp.getHeight() * scale;
		imgWidth = bmp.getWidth() * scale;
		// Scaled from the left edge, so the bitmap fills the screen width; the drag and rebound
		// then scale this fitted image about its centre, imgWidth / 2.
		matrix.postScale(scale, scale);
		// defaultMatrix takes the fitted matrix, which the rebound restores.
		defaultMatrix.set(matrix);
		image.setImageMatrix(matrix);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (imgWidth),
				(int) (imgHeight));
		image.setLayoutParams(lp);// 放大也是这样实现的
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 手指按下屏幕
		case MotionEvent.ACTION_DOWN:
			// 正在回滚
			if (isBacking) {
				break;
			}
			// 位置的获取
			int[] location = new int[2];
			image.getLocationInWindow(location);
			// 图片顶部在窗口内
			if (location[1] >= 0) {
				mode = MODE_DRAG;
				currentMatrix.set(image.getImageMatrix());// 记录ImageView当期的移动位置
				startPoint.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				float dy = event.getY() - startPoint.y;// 得到y轴上的位置
				// Caps the stretch at scale 1.5: any dy beyond imgHeight is ignored and the last
				// frame stays. With imgHeight 400, dy may reach 400.
				if (dy / 2 + imgHeight > imgHeight * 1.5) {
					break;
				}
				matrix.set(currentMatrix);
				//获取当前的图片的伸缩比例
				final float scale = (dy / 2 + imgHeight) / imgHeight;
				// 处理放大
				if (dy > 0) {
					scaleY = dy;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (imgWidth * scale),
							(int) (imgHeight * scale));
					image.setLayoutParams(lp);// 放大也是这样实现的
					// The pivot is the horizontal centre of the top edge, so the picture grows
					// downward and equally to both sides while the layout params widen with it.
					matrix.postScale(scale, scale, imgWidth / 2, 0);
					image.setImageMatrix(matrix);
				}

			}
			break;
		// 手指松开的时候
		case MotionEvent.ACTION_UP:
			// Every release posts the rebound, even one with no drag; with scaleY at zero, the
			// first message just reapplies the default size and matrix. The case then falls
			// through to clear mode.
			mHandler.sendEmptyMessage(BACK_SCALE);
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		}
		// The ScrollView still receives every event, so normal scrolling continues alongside the
		// stretch.
		return super.onTouchEvent(event);
	}

}
