package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

/**
 * 사진, 액자, 장면, 톤 필터의 렌더링과 터치 상호작용을 총괄하는 커스텀 ZoomImageView.
 * <p>
 * 각 편집 모드에 대응하는 헬퍼를 보유하고
 * 편집 중에는 해당 헬퍼로 렌더링 및 터치를 위임하는 파사드 역할.
 * <p>
 * 하위 모듈:
 * <ul>
 *   <li>{@link BeautyTune} — 보정 모드</li>
 *   <li>{@link BeautyProc} — 필터 모드</li>
 *   <li>{@link FrameEffect} — 얼굴 모드 (45, 46)</li>
 * </ul>
 */
public class BeautyViewer extends ZoomImageView
{

	//[S] ===================== 터치 상태 상수 =====================
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	//[E] ===================== 터치 상태 상수 =====================

	public static BeautyViewer instance;														    // 마지막으로 생성된 인스턴스

	public Context context = null;

	//[S] ===================== 모듈 헬퍼 =====================
	public FrameEffect frameEffect;															    // 얼굴 모드 헬퍼
	public BeautyTune beautyTune;																    // 보정 모드 전용 헬퍼
	public BeautyProc procHelper;														    // 필터 모드 전용 헬퍼
	//[E] ===================== 모듈 헬퍼 =====================

	//[S] ===================== 이미지 소스 =====================
	public Bitmap frameBitmap = null;															    // 액자 비트맵 (모드 41)
	public Bitmap sceneBitmap = null;															    // 장면 배경 비트맵 (모드 40)
	public int sceneAlpha = 128;															    // 장면 비트맵 불투명도 (0~255)
	public Rect srcRect = new Rect();														    // 드로잉 재사용 Rect (GC 방지)
	//[E] ===================== 이미지 소스 =====================

	//[S] ===================== 감지 데이터 =====================
	private int pointCount = 0;																	    // 감지된 얼굴 수
	private float[] points = null;																    // 얼굴마다 8개 값
	//[E] ===================== 감지 데이터 =====================

	//[S] ===================== 색상 상태 변수 =====================
	public float contrast = 0, brightness = 0, saturation = 1, hue = 0;				    // 대비·밝기·채도·색조
	private float[] savedAdjust = new float[4];															 // 보정 취소용 백업 배열
	//[E] ===================== 색상 상태 변수 =====================

	//[S] ===================== 이펙트 상태 =====================
	public IntHolder toneState = new IntHolder();															 // 정수 4개 상태 저장소
	//[E] ===================== 이펙트 상태 =====================

	//[S] ===================== 터치 제어 상태 =====================
	public boolean skipDraw = false;														             		 // 화면 그리기 차단 플래그
	public int etMode = 0;																							 // 현재 편집 모드
	//[E] ===================== 터치 제어 상태 =====================

	//[S] ===================== 제스처 / 변환 상태 =====================
	private Matrix savedMatrix = new Matrix();                                             // 제스처 시작 시점의 Matrix 백업
	private int touchMode = NONE;																	 // 터치 모드
	private PointF touchDown = new PointF();												             // DOWN 좌표 (드래그 기준점)
	private PointF pinchCenter = new PointF();															     // 핀치 줌 중심점
	private float pinchSpacing = 1f;																  // 핀치 시작 거리
	private float rotationStart = 0f;														             // 회전 시작 각도
	//[E] ===================== 제스처 / 변환 상태 =====================


	//[S] ===================== 힌트 / 애니메이션 =====================
	public ImageView hintView = null;														    		 // 편집 안내 힌트 아이콘
	Animation hintAnim = null;														    		 // 힌트 애니메이션
	public TwinkleAnim twinkleAnim = null;														             // 트윙클 배경 애니메이션
	public Bitmap[] animBitmaps = null;														    		 // 트윙클 애니메이션 비트맵
	//[E] ===================== 힌트 / 애니메이션 =====================

	//[S] ===================== Paint 객체 (onDraw 호출마다 재생성 방지) =====================
	public Paint framePaint;
	public Paint strokePaint;																				           // 흰색 외곽선 Paint
	public Paint scenePaint;																				           // SCREEN 합성 모드 Paint (장면 합성용)
	//[E] ===================== Paint 객체 =====================

	//[S] ===================== 모드 판별 프로퍼티 =====================
	private float clamp(float value, float limit)
	{
		return Math.min(limit, Math.max(-limit, value));
	}

	public boolean isIdleMode()
	{
		return etMode == 0;
	}

	public boolean isFilterMode()
	{
		// Filter mode covers 20–26 and 60–62. The tune, filter and face mode sets do not overlap,
		// so at most one helper branch runs.
		return (etMode == 20 || etMode == 21 || etMode == 22) ||
				(etMode == 24 || etMode == 23 || etMode == 25 || etMode == 26) || isModeFilter(etMode);
	}

	public static boolean isModeFilter(int m)
	{
		return m == 60 ||
				m == 61 ||
				m == 62;
	}

	public boolean isTuneMode()
	{
		return (etMode == 2 || etMode == 3) ||
				(etMode == 1 || etMode == 27) ||
				(etMode == 7 || etMode == 8) ||
				(etMode == 9 || etMode == 5 || etMode == 6 || etMode == 4);
	}

	public boolean isFrameOrScene()
	{
		return etMode == 41 || etMode == 40;
	}

	public boolean isFaceMode()
	{
		return etMode == 45 || etMode == 46;
	}
	//[E] ===================== 모드 판별 프로퍼티 =====================

	/**
	 * 생성자. 편집 관련 변수를 초기화하고 힌트용 애니메이션을 로드한다.
	 *
	 * @param context 컨텍스트
	 */
	public BeautyViewer(Context context)
	{
		super(context);

		// 변수 초기화
		etMode = 0;

		// 외부 변수 초기화
		this.context = context;
		// instance is set before the helpers are built, which receive this view. It always refers
		// to the most recently constructed viewer.
		instance = this;

		// 그림 그리기 변수 초기화
		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setDither(true);
		framePaint.setFilterBitmap(true);

		strokePaint = new Paint();
		strokePaint.setStrokeWidth(2.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);

		scenePaint = new Paint();
		scenePaint.setAntiAlias(true);
		scenePaint.setDither(true);
		scenePaint.setFilterBitmap(true);
		scenePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

		// 힌트 애니메이션 로드
		hintAnim = AnimationUtils.loadAnimation(this.context, AnimIds.HINT);

		Bitmap leftBmp = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.LEFT_HANDLE);
		Bitmap rightBmp = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.RIGHT_HANDLE);

		frameEffect = new FrameEffect(instance);
		beautyTune = new BeautyTune(instance);
		beautyTune.setImages(leftBmp, rightBmp);
		procHelper = new BeautyProc(instance);
	}

	//[S] ===================== setter/getter 함수들 =====================

	/**
	 * 편집 모드를 설정한다.
	 *
	 * @param mode 편집 모드 값
	 */
	public void setEtMode(int mode)
	{
		etMode = mode;
	}

	/**
	 * 편집 모드를 반환한다.
	 * @return 현재 편집 모드
	 */
	public int getEtMode()
	{
		return etMode;
	}

	/**
	 * BeautyEditor 액티비티 참조를 반환한다.
	 * @return BeautyEditor 인스턴스
	 */
	public BeautyEditor getEditor()
	{
		// This cast assumes the view was created with a BeautyEditor context. Any other context
		// throws ClassCastException.
		return (BeautyEditor) context;
	}

	public void setAnimBitmaps(Bitmap[] animBitmaps)
	{
		this.animBitmaps = animBitmaps;
	}

	public void setHintView(ImageView hintView)
	{
		this.hintView = hintView;
	}

	public void setListener(ZoomImageView.OnChangeListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 화면 그리기 차단 여부를 설정하고 다시 그린다.
	 */
	public void setSkipDraw(boolean skipDraw)
	{
		this.skipDraw = skipDraw;
		invalidate();
	}

	/**
	 * 색조(Hue) 수치를 설정하고 ColorMatrix 필터를 재적용한다.
	 * @param val 0~100 범위의 수치값
	 */
	public void setHueColor(int val)
	{
		// 0–100 maps to 0–180 degrees. For example, 50 gives 90 degrees. Negative hues can only
		// come from restoreAdjust or direct field writes.
		this.hue = val / 100.0f * 180.0f;
		applyToneFilter();
	}

	/**
	 * 현재 색조(Hue) 수치를 반환한다.
	 * @return 0~100 범위의 색조값
	 */
	public int getHueColor()
	{
		return (int) (this.hue / 180.0f * 100.0f);
	}

	/**
	 * 채도(Saturation) 수치를 설정하고 ColorMatrix 필터를 재적용한다.
	 * @param val 0~100 범위의 수치값
	 */
	public void setSaturation(int val)
	{
		// 0–100 maps to 0–2. For example, 0 gives greyscale, 50 gives 1 (unchanged), and 100
		// doubles saturation.
		this.saturation = val / 100.0f * 2.0f;
		applyToneFilter();
	}

	/**
	 * 현재 채도(Saturation) 수치를 반환한다.
	 * @return 0~100 범위의 채도값
	 */
	public int getSaturation()
	{
		return (int) (this.saturation / 2.0f * 100.0f);
	}
	/**
	 * 대비(Contrast) 수치를 설정하고 ColorMatrix 필터를 재적용한다.
	 * @param val 0~100 범위의 수치값
	 */
	public void setContrast(int val)
	{
		// Maps 0–100 onto -128–127. For example, 0 gives -128, 50 gives -0.5, and 100 gives 127.
		// getContrast reverses this, with the int cast truncating.
		this.contrast = val / 100.0f * 255.0f - 128.0f;
		applyToneFilter();
	}

	/**
	 * 현재 대비(Contrast) 수치를 반환한다.
	 * @return 0~100 범위의 대비값
	 */
	public int getContrast()
	{
		return (int) ((this.contrast + 128.0f) / 255.0f * 100.0f);
	}

	/**
	 * 밝기(Brightness) 수치를 설정하고 ColorMatrix 필터를 재적용한다.
	 * @param val 0~100 범위의 수치값
	 */
	public void setBrightness(int val)
	{
		// Uses the same mapping as contrast. The value becomes a per-channel offset added after
		// the contrast step.
		this.brightness = val / 100.0f * 255.0f - 128.0f;
		applyToneFilter();
	}

	/**
	 * 편집 항목 선택을 적용한다.
	 * 모드에 따라 BeautyTune, BeautyProc, FrameEffect 중 하나로 위임하고,
	 * 액자 모드는 에디터에, 장면 모드는 장면 비트맵 설정으로 처리한다.
	 *
	 * @param param 선택된 항목 정보
	 */
	public void applyEditorParam(BeautyEditor.EditParams param)
	{
		if (isTuneMode())
			beautyTune.applyEditorParam(param);
		else if (isFilterMode())
			procHelper.onOptionSelected(param);
		else if (isFaceMode())
			frameEffect.applyEditorParam(param);
		else if (etMode == 41)
		{
			getEditor().applyFrame(etMode, param.index);
		}
		else if (etMode == 40)
		{
			// Index 0 clears the scene. Any other index loads the bitmap at param.path.
			if (param.index == 0)
				setSceneBitmap(null);
			else
				setSceneBitmap(ResMgr.getBitmapPath(param.path, 1));
		}

	}

	/**
	 * 정수 값을 BeautyTune 또는 BeautyProc에 위임한다.
	 *
	 * @param nValue 전달할 값
	 */
	public void applyIndexValue(int nValue)
	{
		if (isTuneMode())
			beautyTune.applyIndexValue(nValue);
		else if (isFilterMode())
			procHelper.commitAdjustment(nValue);
	}

	/**
	 * 밝기(Brightness) 수치를 반환한다.
	 * @return 0~100 범위의 밝기값
	 */
	public int getBrightness()
	{
		return (int) ((this.brightness + 128.0f) / 255.0f * 100.0f);
	}

	/**
	 * 줌 배율을 퍼센트 정수로 반환한다 (Zoom 컨트롤용).
	 * @return 현재 배율 × 100
	 */
	public int getZoomVal()
	{
		float baseScale = getMatrixScale(baseMatrix);
		float userScale = getMatrixScale(userMatrix);
		return Math.round(baseScale * userScale * 100f);
	}

	/**
	 * 퍼센트 배율 값을 줌 배율로 변환해 적용한다 (Zoom 컨트롤용).
	 * @param val 목표 배율 × 100
	 */
	public void setZoomVal(int val)
	{
		try
		{
			float baseScale = getMatrixScale(baseMatrix);
			// After reset userMatrix holds no zoom, so only the base scale divides the target.
			float scale = val / (baseScale * 100f);

			//-->현재 줌 클리어
			reset(true, true);

			//-->뷰의 중심을 기준으로 줌변환을 적용한다
			float sizeX = getWidth() / 2f;
			float sizeY = getHeight() / 2f;

			userMatrix.postScale(scale, scale, sizeX, sizeY);

			//-->직접 바탕그림행렬을 세팅한다
			setImageMatrix(getPhotoMatrix());

			//-->행렬 변경을 헬퍼와 리스너에 알린다
			refreshMatrix();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 사용자 줌 행렬을 초기화하고 화면에 다시 적용한다.
	 */
	public void fitMatrix()
	{
		try
		{
			//-->현재 윈도우의 중심점을 결정한다
			float sizeX = getWidth() / 2f;
			float sizeY = getHeight() / 2f;

			//-->화면의 중심점에서 줌비률을 1로 시작한다
			userMatrix = new Matrix();
			// A unit scale about the centre is the identity, so this only discards any user pan
			// and zoom.
			userMatrix.postScale(1f, 1f, sizeX, sizeY);

			//-->직접 바탕그림행렬을 세팅한다
			setImageMatrix(getPhotoMatrix());

			//-->행렬 변경을 헬퍼와 리스너에 알린다
			refreshMatrix();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 톤 파라미터(contrast/brightness/saturation/hue)에 대응하는 합성 ColorMatrix를 반환한다.
	 * <p>
	 * 변환 순서: 대비, 밝기, 채도, 색조 순서로 Matrix를 누적한다.
	 *
	 * @return 대비·밝기·채도·색조가 합성된 최종 ColorMatrix
	 */
	public ColorMatrix getToneColor()
	{
		ColorMatrix cm = new ColorMatrix();
		//-->Contrast 설치한다
		float c = Math.max(contrast / 100f + 1f, 0f);
		// t keeps mid-grey fixed while c stretches around it: with contrast 100, c = 2 and t =
		// -127.5, so an input of 127.5 maps to 2 × 127.5 - 127.5 = 127.5.
		float t = (0.5f - c * 0.5f) * 255f;
		float[] contrastf = new float[]{
				c, 0, 0, 0, t,
				0, c, 0, 0, t,
				0, 0, c, 0, t,
				0, 0, 0, 1, 0};
		cm.set(contrastf);

		//-->Brightness 설치한다
		ColorMatrix brightnessColorMatrix = new ColorMatrix();
		float[] brightnessf = new float[]{
				1, 0, 0, 0, this.brightness,
				0, 1, 0, 0, this.brightness,
				0, 0, 1, 0, this.brightness,
				0, 0, 0, 1, 0};
		brightnessColorMatrix.set(brightnessf);
		// postConcat applies each matrix after the ones already in cm. The order is contrast, then
		// brightness, saturation and hue. Reordering changes the result, because a later contrast
		// would rescale the brightness offset.
		cm.postConcat(brightnessColorMatrix);

		//-->Saturation 설치한다
		ColorMatrix saturationColorMatrix = new ColorMatrix();
		saturationColorMatrix.setSaturation(this.saturation);
		cm.postConcat(saturationColorMatrix);

		//-->Hue 설치한다
		cm.postConcat(hueMatrix(this.hue));

		return cm;
	}

	/**
	 * 감지된 얼굴 데이터를 저장하고 각 헬퍼에 전달한다.
	 *
	 * @param points    얼굴마다 8개 값이 이어진 배열
	 * @param ptCount   얼굴 수
	 */
	public void setPoints(float[] points, int ptCount)
	{
		// The array is stored and shared with the helpers, not copied. It must hold at least 8 ×
		// ptCount values.
		this.pointCount = ptCount;
		this.points = points;
		frameEffect.setPoints(points, ptCount);
		beautyTune.setLandmarks(this.points, this.pointCount);
		procHelper.setLandmarks(this.points, this.pointCount);
		invalidateView();
	}

	/**
	 * 사진 비트맵을 설정한다.
	 */
	public void setPhotoBitmap(Bitmap bitmap)
	{
		setBitmap(bitmap, true);
	}
	//[E] ===================== setter/getter 함수들 =====================

	/**
	 * 현재 상태에 따라 화면을 다시 그린다.
	 */
	public void invalidateView()
	{
		this.invalidate();
	}

	/**
	 * 컬러 파라미터(contrast/brightness/saturation/hue)를 초기값으로 리셋하고 필터를 재적용한다.
	 */
	public void resetAdjust()
	{
		this.contrast = 0;
		this.brightness = 0;
		this.saturation = 1;
		this.hue = 0;
		applyToneFilter();
	}

	/**
	 * 색상 보정 파라미터를 백업해 둔 값으로 롤백한다.
	 */
	public void restoreAdjust()
	{
		this.contrast = savedAdjust[0];
		this.brightness = savedAdjust[1];
		this.saturation = savedAdjust[2];
		this.hue = savedAdjust[3];
		applyToneFilter();
	}

	/**
	 * 현재 컬러 파라미터를 savedAdjust 배열에 백업한다.
	 */
	public void saveAdjust()
	{
		this.savedAdjust[0] = this.contrast;
		this.savedAdjust[1] = this.brightness;
		this.savedAdjust[2] = this.saturation;
		this.savedAdjust[3] = this.hue;
	}

	/**
	 * 색조(Hue) 회전용 ColorMatrix를 생성한다.
	 * 각도는 -180~180도로 제한되며, 0도이면 단위 행렬을 반환한다.
	 *
	 * @param v 회전 각도 (도)
	 * @return 색조가 반영된 ColorMatrix
	 */
	public ColorMatrix hueMatrix(float v)
	{
		ColorMatrix colorMatrix = new ColorMatrix();
		float a11, a12, a13, a21, a22, a23, a31, a32, a33;

		// Luminance weights. Each row of the result sums to 1 for any angle, so greys stay grey
		// under hue rotation.
		float R = 0.213f, G = 0.715f, B = 0.072f;
		// The input is clamped to ±180 degrees before converting to radians. For example, 90
		// degrees gives π/2, and 250 is treated as 180.
		float angle = clamp(v, 180f) / 180f * (float) Math.PI;
		// At zero angle this returns the identity matrix directly. The formulas below give the
		// same result, since cos = 1 and sin = 0.
		if (angle == 0f)
			return colorMatrix;
		float cosHue = (float) Math.cos(angle);
		float sinHue = (float) Math.sin(angle);

		a11 = R + cosHue * (1 - R) + (sinHue * (-R));
		a12 = G + cosHue * (-G) + sinHue * (-G);
		a13 = B + cosHue * (-B) + sinHue * (1 - B);
		a21 = R + cosHue * (-R) + sinHue * 0.143f;
		a22 = G + cosHue * (1 - G) + sinHue * 0.14f;
		a23 = B + cosHue * (-B) + sinHue * (-0.283f);
		a31 = R + cosHue * (-R) + sinHue * (-(1 - R));
		a32 = G + cosHue * (-G) + sinHue * G;
		a33 = B + cosHue * (1 - B) + sinHue * B;

		float[] mat = new float[]{
				a11, a12, a13, 0, 0,
				a21, a22, a23, 0, 0,
				a31, a32, a33, 0, 0,
				0, 0, 0, 1, 0,
				0, 0, 0, 0, 1};
		colorMatrix.postConcat(new ColorMatrix(mat));
		return colorMatrix;
	}

	/**
	 * getToneColor()로 합성한 ColorMatrix를 ColorMatrixColorFilter로 설정한다.
	 */
	public void applyToneFilter()
	{
		// The whole matrix is rebuilt from all four fields, so every setter refreshes all four
		// adjustments at once.
		clearColorFilter();
		ColorMatrix colorMatrix = getToneColor();
		this.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}

	/**
	 * 얼굴 모드 헬퍼의 자원과 액자/장면 비트맵을 해제한다.
	 */
	public void releaseBitmaps()
	{
		frameEffect.release();
		// Fields are nulled after recycling so onDraw never draws a recycled bitmap.
		if (frameBitmap != null)
			frameBitmap.recycle();
		frameBitmap = null;
		if (sceneBitmap != null)
			sceneBitmap.recycle();
		sceneBitmap = null;
	}

	/**
	 * 편집을 끝낸다.
	 * 모드별 헬퍼에 종료를 위임하고, 적용하지 않으면 액자/장면 비트맵을 지운 뒤 대기 모드로 돌아간다.
	 *
	 * @param applyEffect true이면 편집 결과를 적용한다.
	 */
	public void endEdit(boolean applyEffect)
	{
		try
		{
			if (isTuneMode())
			{
				beautyTune.endEdit(applyEffect);
			}
			else if (isFilterMode())
			{
				procHelper.releaseMask(applyEffect);
			}
			else if (isFaceMode())
			{
				frameEffect.endEdit(applyEffect);
			}

			// Helpers finish before etMode is cleared, since the mode checks need the old value.
			// Applied frame or scene bitmaps stay on screen. An exception before setEtMode leaves
			// the old mode active.
			if (!applyEffect
				&& isFrameOrScene())
			{
				if (etMode == 41)
					setFrameBitmap(null);
				else if (etMode == 40)
					setSceneBitmap(null);
			}
			//-->현재 편집상태를 해제한다
			setEtMode(0);
			hideHint(); // 힌트 아이콘 숨김
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 현재 사진 행렬을 헬퍼들에 전달하고 리스너에 알린 뒤 화면을 다시 그린다.
	 */
	public void refreshMatrix()
	{
		// 증가된 행렬 세팅
		Matrix mat = getPhotoMatrix();

		// frameEffect gets the matrix in every mode. BeautyTune and BeautyProc get it only while
		// their own mode is active.
		frameEffect.setMatrix(mat);
		if (isTuneMode())
			beautyTune.setMatrix(mat);
		else if (isFilterMode())
			procHelper.setMatrix(mat);
		// 화면 갱신
		if (listener != null)
			listener.onChanged();
		invalidateView();
	}

	/**
	 * 뷰 준비가 끝난 뒤 호출되어 사진 줌을 초기화한다.
	 */
	@Override
	public void onViewReady()
	{
		super.onViewReady();

		//--> 사진 초기 줌 채우기
		fitMatrix();
	}

	/**
	 * 사진 위에 트윙클 애니메이션, 모드별 오버레이, 장면·액자 비트맵, 디버그 박스를 순서대로 그린다.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The photo is drawn even when skipDraw is set. Only the overlays below are skipped.
		super.onDraw(canvas);
		try
		{
			// 그리기 차단 중이면 건너뛰기
			if (skipDraw)
				return;

			// 트윙클 배경
			if (twinkleAnim != null)
			{
				if (!twinkleAnim.isFinished())
				{
					twinkleAnim.draw(canvas);
					// Redraws continuously until the twinkle animation reports it has finished.
					invalidate();
				}
			}

			if (isTuneMode())
				beautyTune.drawOverlay(canvas);
			else if (isFilterMode())
				procHelper.drawOverlay(canvas);

			//-->얼굴 모드 오버레이 그리기
			frameEffect.drawOverlay(canvas);

			//-->장면비트맵 드로잉
			if (sceneBitmap != null)
			{
				// Scene and frame are stretched to the view rectangle. The scene blends with
				// SCREEN at sceneAlpha, and the frame is drawn last, on top.
				RectF dstRect = getViewRect();
				srcRect.set(0, 0, sceneBitmap.getWidth(), sceneBitmap.getHeight());
				scenePaint.setAlpha(sceneAlpha);
				canvas.drawBitmap(sceneBitmap, srcRect, dstRect, scenePaint);
			}

			//-->액자비트맵 드로잉
			if (frameBitmap != null)
			{
				RectF dstRect = getViewRect();
				srcRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
				canvas.drawBitmap(frameBitmap, srcRect, dstRect, framePaint);
			}

			// 감지 박스 디버그 표시 (베타 빌드 전용)
			if (AppMain.isBetaVersion())
				drawDebugBoxes(canvas);

		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
	}

	/**
	 * 감지된 얼굴 박스를 디버그 오버레이로 그린다 (베타 빌드 전용).
	 * <ul>
	 *   <li>사각형: 감지된 얼굴 경계 박스</li>
	 *   <li>상단: 감지기 이름, 번호, 값, 박스 넓이와 높이</li>
	 *   <li>점: 얼굴 데이터의 4, 5번째 값 위치</li>
	 * </ul>
	 *
	 * @param canvas 드로잉 캔버스
	 */
	public void drawDebugBoxes(Canvas canvas)
	{
		try
		{
			Paint boxPaint = new Paint();
			boxPaint.setAntiAlias(true);
			boxPaint.setColor(Color.GREEN);
			boxPaint.setStrokeWidth(AppUtil.dp2Px(2.0f));
			boxPaint.setStyle(Paint.Style.STROKE);

			Paint labelPaint = new Paint();
			labelPaint.setAntiAlias(true);
			labelPaint.setDither(true);
			labelPaint.setColor(Color.CYAN);
			// The text size follows the photo matrix scale, so labels grow with zoom.
			labelPaint.setTextSize(getPhotoMatrix().mapRadius(17.0f));

			for (int i = 0; i < pointCount; i++)
			{
				// 얼굴마다 8개 값: [0..3] = l,t,r,b
				int base = i * 8;
				float l = points[base + 0];
				float t = points[base + 1];
				float r = points[base + 2];
				float b = points[base + 3];

				// 행렬을 적용하여 화면 좌표로 변환
				RectF mapped = new RectF(l, t, r, b);
				getPhotoMatrix().mapRect(mapped);
				canvas.drawRect(mapped, boxPaint);

				// 감지기 이름 + 값 (박스 상단)
				int value = (int) points[base + 6];
				// Value 7 is a flag: 1 means LBP, and anything else is labelled CNN.
				boolean isLbp = (int) points[base + 7] == 1;
				String label = String.format("%s [%d] %d (%d, %d)",
						isLbp ? "LBP" : "CNN", i, value,
						(int) (r - l), (int) (b - t));
				canvas.drawText(label, mapped.left, mapped.top - 20, labelPaint);

				// 기준 포인트
				float ptx = points[base + 4];
				float pty = points[base + 5];
				float[] new_pt = new float[]{ptx, pty};
				getPhotoMatrix().mapPoints(new_pt);

				canvas.drawCircle(new_pt[0], new_pt[1], AppUtil.dp2Px(3.0f), boxPaint);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * 편집 비트맵에 얼굴 모드 결과와 장면·액자 비트맵을 합성해 그린다.
	 */
	public void drawScene()
	{
		try
		{
			// Draws permanently into the photo bitmap, stretching scene and frame over its full
			// size.
			Canvas canvas = new Canvas(bitmap);

			frameEffect.drawFrame(canvas);

			if (sceneBitmap != null)
			{
				RectF dstRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
				srcRect.set(0, 0, sceneBitmap.getWidth(), sceneBitmap.getHeight());
				scenePaint.setAlpha(sceneAlpha);
				canvas.drawBitmap(sceneBitmap, srcRect, dstRect, scenePaint);
			}

			if (frameBitmap != null)
			{
				RectF dstRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
				srcRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
				canvas.drawBitmap(frameBitmap, srcRect, dstRect, framePaint);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 정수 4개를 보관하는 상태 저장 클래스.
	 */
	class IntHolder
	{
		int[] val = new int[4];

		/**
		 * 저장된 값을 모두 0으로 초기화한다.
		 */
		void clear()
		{
			for (int i = 0; i < val.length; i++) val[i] = 0;
		}
	}

	/**
	 * 터치를 모드별로 라우팅한다.
	 * <ul>
	 *   <li>보정/필터/얼굴 모드: 각 헬퍼에 먼저 위임하고, 헬퍼가 처리하면 종료</li>
	 *   <li>그 외: 핸들 선택, 드래그(대기 모드에서만), 핀치 줌 제스처</li>
	 * </ul>
	 *
	 * @param event 터치 이벤트
	 */
	public void handleTouch(MotionEvent event)
	{
		try
		{
			if (isTuneMode())
			{
				// The helper sees the event first. While it reports a pending edit, the view's own
				// pan and zoom are skipped.
				beautyTune.onTouchEvent(event);
				if (beautyTune.hasPendingEdit()) return;
			}
			else if (isFilterMode())
			{
				procHelper.onTouchEvent(event);
				if (procHelper.hasPendingEdit()) return;
			}
			else if (isFaceMode())
			{
				frameEffect.onTouchEvent(event);
				// In face mode, the view only stops here while a drag is in progress. Otherwise
				// the event continues to pan and zoom handling.
				if (frameEffect.isDragging())
				{
					invalidateView();
					return;
				}
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{

				case MotionEvent.ACTION_DOWN:

					int handleId = frameEffect.findHandle(event.getX(), event.getY());
					// A handle id above zero is a hit. The handle is selected, and the image
					// neither drags nor hides the hint.
					if (handleId > 0)
					{
						getEditor().selectHandle(handleId, -1);
						return;
					}
					// 이미지 드래깅
					savedMatrix.set(userMatrix);
					touchDown.set(event.getX(), event.getY());
					hideHint();                                                 // 힌트 아이콘 숨김
					touchMode = DRAG;
					break;


				case MotionEvent.ACTION_POINTER_DOWN:
					pinchSpacing = AppUtil.spacing(event);
					// Spacing of 10 px or less leaves touchMode unchanged, so a very close second
					// finger does not start a zoom. This also keeps the later division away from a
					// near-zero denominator.
					if (pinchSpacing > 10f)
					{
						savedMatrix.set(userMatrix);
						touchDown.set(event.getX(0), event.getY(0));
						AppUtil.midPoint(pinchCenter, event);
						touchMode = ZOOM;
					}
					// 회전
					rotationStart = AppUtil.calcDegree(event);
					break;

				case MotionEvent.ACTION_MOVE:
					if (touchMode == DRAG)
					{
						// DRAG is entered in every mode, but the image only pans in idle mode.
						if (!isIdleMode())
							break;
						// 팬 처리
						float tdx = event.getX() - touchDown.x;
						float tdy = event.getY() - touchDown.y;

						userMatrix.set(savedMatrix);
						userMatrix.postTranslate(tdx, tdy);
						setImageMatrix(getPhotoMatrix());
					}
					else if (touchMode == ZOOM)
					{

						float newSpacing = AppUtil.spacing(event);
						// The negated form also skips the move when the spacing is NaN.
						if (!(newSpacing > 10f))
							break;

						//-->확대축소줌비률을 계산한다
						float scale = newSpacing / pinchSpacing;

						// Both the pan and the scale are rebuilt from savedMatrix on every move,
						// so they never accumulate across MOVE events.
						userMatrix.set(savedMatrix);

						//-->첫 손가락의 이동량을 구한다
						float sizeX = event.getX(0) - touchDown.x;
						float sizeY = event.getY(0) - touchDown.y;

						//-->행렬에 이동량만큼 평행이동을 추가한다
						userMatrix.postTranslate(sizeX, sizeY);

						//-->행렬에 현재 핀치의 중점에 대한 비례확대(축소)를 추가한다
						userMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);

						//-->직접 바탕그림행렬을 세팅한다
						setImageMatrix(getPhotoMatrix());
					}
					else
						break;
					// Reached only after a pan or zoom was applied. Every other path breaks out
					// above.
					refreshMatrix();
					break;

				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:

					// ACTION_POINTER_UP also lands here, so lifting either finger ends the
					// gesture. Any zoom at or below 1 snaps back to the reset state.
					if (getScale() <= 1f)
					{
						reset(true, true);//-->사진줌을 1로 복귀시킨다
						refreshMatrix();
					}
					touchMode = NONE;
					break;
			}

			invalidate();
			if (getParent() != null)
			{
				((ViewGroup) getParent()).invalidate();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 힌트 아이콘을 지정한 위치에 표시하고 애니메이션을 시작한다.
	 *
	 * @param pX    표시 X 좌표 (왼쪽 여백)
	 * @param pY    표시 Y 좌표 (위쪽 여백)
	 * @param resID 힌트 아이콘 Drawable 리소스 ID
	 */
	public void showHint(float pX, float pY, int resID)
	{
		try
		{
			// 힌트 아이콘 설정
			hintView.setImageResource(resID);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// The margins are truncated to int and measured from the parent's top-left corner.
			lp.setMargins((int) pX, (int) pY, 0, 0);
			hintView.setLayoutParams(lp);

			// 표시 및 애니메이션
			hintView.setVisibility(View.VISIBLE);
			hintView.startAnimation(hintAnim);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 힌트 아이콘 애니메이션을 정지하고 뷰를 숨긴다.
	 */
	public void hideHint()
	{
		try
		{
			hintView.setAnimation(null);
			hintView.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 트윙클 배경 애니메이션을 새로 만들어 시작한다.
	 *
	 * @param duration 애니메이션에 전달할 값
	 */
	public void startTwinkle(int duration)
	{
		try
		{
			twinkleAnim = new TwinkleAnim(context);
			if (animBitmaps != null)
				twinkleAnim.setBitmaps(animBitmaps);
			RectF dstRect = getViewRect();
			twinkleAnim.start(duration, dstRect);

			invalidate();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 이름으로 액자를 선택한다.
	 * 얼굴 모드는 FrameEffect에 위임하고, 액자 모드는 "None"이 포함되면 액자를 지운다.
	 */
	public void setFrameName(String name)
	{
		if (isFaceMode())
		{
			frameEffect.setFrameName(name);
		}
		else if (etMode == 41)
		{
			// Any name containing "None" clears the frame. A null name throws here, outside any
			// catch.
			boolean isNone = name.indexOf("None") >= 0;
			if (!isNone)
				setFrameBitmap(ResMgr.getBitmapPath(name, 1));
			else
				setFrameBitmap(null);
		}
	}

	/**
	 * 액자 비트맵 설정.
	 *
	 * @param bitmap 액자 비트맵
	 */
	public void setFrameBitmap(Bitmap bitmap)
	{
		try
		{
			// The view owns the bitmap it is given. The previous one is recycled, so no other
			// holder may still draw it.
			if (this.frameBitmap != null) this.frameBitmap.recycle();
			this.frameBitmap = bitmap;
			invalidate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setSceneBitmap(Bitmap bitmap)
	{
		try
		{
			// The same ownership rule as for the frame bitmap applies: the previous scene bitmap
			// is recycled here.
			if (this.sceneBitmap != null) this.sceneBitmap.recycle();
			this.sceneBitmap = bitmap;
			invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 퍼센트 값을 모드별 헬퍼에 위임하고, 장면 모드에서는 장면 불투명도로 적용한다.
	 * percent: 0~100 범위의 수치값
	 */
	public void setSceneAlphaPercent(int percent)
	{
		if (isTuneMode())
			beautyTune.setSceneAlphaPercent(percent);
		else if (isFilterMode())
			procHelper.onSliderStart(percent);
		else if (isFaceMode())
			frameEffect.setSceneAlphaPercent(percent);

		if (etMode == 40)
		{
			// For example, 50 percent gives 127, because 127.5 is truncated. Modes 40 matches none
			// of the helper branches above, so only the scene alpha changes here.
			sceneAlpha = (int) (percent / 100.0f * 255);
			invalidate();
		}
	}

	/**
	 * 영향 강도(Intensity) 수치를 설정한다.
	 * 모드에 따라 BeautyTune, BeautyProc, FrameEffect 중 하나로 위임한다.
	 *
	 * @param val 0~100 범위의 수치값
	 */
	public void setIntensity(int val)
	{
		// Values of 100 or more reach the helpers as 99. Values below zero pass through unchanged.
		if (val >= 100) val = 99;                    // 최대 99로 제한
		if (isTuneMode())
			beautyTune.setIntensity(val);
		else if (isFilterMode())
			procHelper.applyProgress(val);
		else if (isFaceMode())
			frameEffect.setIntensity(val);
	}

	/**
	 * 편집 모드를 설정하고 해당 모드 헬퍼에 초기 값을 위임한다.
	 *
	 * @param mode 선택된 모드
	 * @param prog 초기 진행값
	 */
	public void setEditorValue(int mode, int prog)
	{
		// The mode must be stored first, because the isXxxMode checks below read etMode.
		setEtMode(mode);
		if (isTuneMode())
			beautyTune.setEditorValue(mode, prog);
		else if (isFilterMode())
			procHelper.setMode(mode, prog);
		else if (isFaceMode())
			frameEffect.setEditorValue(mode, prog);

		invalidate();
	}
}
