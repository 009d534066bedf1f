/*
 * Builds fixed-size vector icons for the tab UI. A static table maps each SvgIconName to SVG path
 * data, and createSvgIcon turns one entry into a JavaFX Region whose shape is that path and whose
 * background color paints the icon. Icon width follows the path's own aspect ratio at the
 * requested height. The table is filled once when the class loads and is only read afterwards.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName.*;

public final class SvgIconFactory {

	private static final Logger LOG = LoggerFactory.getLogger(SvgIconFactory.class);

	/**
	 * The static block puts seven entries here; an icon name without an entry yields null from
	 * get.
	 */
	private static final Map<SvgIconName, String> ICON_PATH_MAP = new ConcurrentHashMap<>();

	static {
		// Each path is one path-data string split across concatenated literals. The Region scales
		// the shape to its own size, so only the proportions of these coordinates affect the drawn
		// icon.
		ICON_PATH_MAP.put(HOME, "M573.3 250C576.6 252.9 576.9 257.1 573.1 261.3C571.1 264.6 566 264.9 562.7 261.1L512 " +
				"217.1V448C512 483.3 483.3 512 448 512H128C92.65 512 64 483.3 64 448V217.1L13.3 261.1C9.997 264.9 4" +
				".941 264.6 2.012 261.3C-.9182 257.1-.6116 252.9 2.696 250L282.7 2.011C285.7-.6704 290.3-.6704 293.3 " +
				"2.011L573.3 250zM128 496H208V328C208 314.7 218.7 304 232 304H344C357.3 304 368 314.7 368 328V496H448C" +
				"474.5 496 496 474.5 496 448V202.9L288 18.69L80 202.9V448C80 474.5 101.5 496 128 496V496zM224 496H352" +
				"V328C352 323.6 348.4 320 344 320H232C227.6 320 224 323.6 224 328V496z");
		ICON_PATH_MAP.put(LEFT_ARROW, "M172.9 432.2L2.355 261.7c-3.14-3.14-3.14-8.226 " +
				"0-11.37l170.5-170.5c3.14-3.14 8.226-3.14 11.37 0s3.14 8.226 0 11.37L27.44 247.1 h412.5c4.427 0 8.036 " +
				"3.597 8.036 8.04s-3.61 8.035-8.036 8.035H27.44l156.8 156.8c3.14 3.14 3.14 8.226 0 11.37 C181.1 435.3 " +
				"175.1 435.3 172.9 432.2z");
		ICON_PATH_MAP.put(RIGHT_ARROW, "M275.1 79.82l170.5 170.5c3.14 3.14 3.14 8.226 0 11.37l-170.5 170.5c-3.14 " +
				"3.14-8.226 3.14-11.37 0c-3.14-3.14-3.14-8.226 0-11.37 l156.8-156.8H8.037c-4.427 0-8.036-3.593-8.036-8" +
				".036s3.609-8.039 8.036-8.039h412.5l-156.8-156.8c-3.14-3.14-3.14-8.226 0-11.37 C266.9 76.68 272 76" +
				".68 275.1 79.82z");
		ICON_PATH_MAP.put(REFRESH, "M24 256c0 127.9 104.1 232 232 232c47.72 0 93.58-14.38 132.6-41.59c3.625-2.531 " +
				"4.516-7.5 1.984-11.12c-2.547-3.688-7.578-4.5-11.14-2 C343.1 458.6 300.4 472 256 472c-119.1 0-216-96" +
				".91-216-216S136.9 40 256 40c92.55 0 175.4 60.59 204.5 147.9l-110.3-22.05 c-4.094-.8125-8.531 1.938-9" +
				".406 6.281c-.8594 4.312 1.938 8.531 6.281 9.406l125.5 25.09c.5156 .0938 1.047 .1562 1.578 .1562 c3." +
				"734 0 7.062-2.625 7.828-6.438l25.11-125.5c.875-4.312-1.938-8.531-6.281-9.406c-4.156-.7813-8.531 1" +
				".938-9.406 6.281l-20.05 100.2 C437 84.14 351.4 24 256 24C128.1 24 24 128.1 24 256z");
		ICON_PATH_MAP.put(CHEVRON_DOWN, "M2.652 162.1c1.531-1.376 3.438-2.048 5.344-2" +
				".048c2.188 0 4.375 .891 5.938 2.642L224 396.2l210.1-233.5c2.906-3.283 8-3.58 11.28-.594c3.281 " +
				"2.97 3.563 8.019 .5938 11.32l-216 240.1c-3 3.345-8.875 3.345-11.88 0L2" +
				".058 173.4C-.9104 170.1-.6292 165 2.652 162.1z");
		ICON_PATH_MAP.put(X_CLOSE, "M315.3 411.3c-6.253 6.253-16.37 6.253-22.63 0L160 278.6l-132.7 " +
				"132.7c-6.253 6.253-16.37 6.253-22.63 0c-6.253-6.253-6.253-16.37 0-22.63L137.4 256L4.69 123.3c-6.253-6" +
				".253-6.253-16.37 0-22.63c6.253-6.253 16.37-6.253 22.63 0L160 233.4l132.7-132.7c6.253-6.253 16.37-6.253" +
				" 22.63 0c6.253 6.253 6.253 16.37 0 22.63L182.6 256l132.7 132.7C321.6 394.9 321.6 405.1 315.3 " +
				"411.3z");
		ICON_PATH_MAP.put(DEFAULT_GLOBE, "M256 0C397.4 0 512 114.6 512 256C512 397.4 397.4 512 256 512C114.6 512 0 " +
				"397.4 0 256C0 114.6 114.6 0 256 0z M256 496C282 496 309.9 474.5 332.2 429.9C343.2 407.9 352.1 381.5 " +
				"358.4 352H153.6C159.9 381.5 168.8 407.9 179.8 429.9 C202.1 474.5 229.1 496 255.1 496H256zM150.6 336H3" +
				"61.4C365.7 311 368 284.1 368 256C368 227.9 365.7 200.1 361.4 176H150.6 C146.3 200.1 144 227.9 144 2" +
				"56C144 284.1 146.3 311 150.6 336V336zM358.4 160C352.1 130.4 343.2 104.1 332.2 82.14C309.9 37.51 282 1" +
				"6 256 16 C229.1 16 202.1 37.51 179.8 82.14C168.8 104.1 159.9 130.4 153.6 160H358.4zM377.6 176C3" +
				"81.8 201.2 384 228.1 384 256C384 283.9 381.8 310.8 377.6 336 H482.3C491.2 310.1 496 284.1 496 " +
				"256C496 227.9 491.2 201 482.3 176H377.6zM307.5 21.53C337.9 48.31 362.2 98.15 374.7 160H476C445.6 90" +
				".45 383.2 38.09 307.5 21.53 V21.53zM204.5 21.53C128.8 38.09 66.36 90.45 35.97 160H137.3C149" +
				".8 98.15 174.1 48.31 204.5 21.53V21.53zM16 256C16 284.1 20.81 310.1 29.66 336H" +
				"134.4 C130.2 310.8 128 283.9 128 256C128 228.1 130.2 201.2 134.4 176H29.66C" +
				"20.81 201 16 227.9 16 256zM476 352H374.7C362.2 413.8 337.9 463.7 307.5 490.5 " +
				"C383.2 473.9 445.6 421.5 476 352V352zM137.3 352H35.97C66.36 421.5 128.8 473.9 " +
				"204.5 490.5C174.1 463.7 149.8 413.8 137.3 352z ");
	}

	/**
	 * No instances; all use goes through the static method.
	 */
	private SvgIconFactory() {}

	/**
	 * textColor is applied as a background color style, and the Region's shape confines that
	 * background to the path, so the color fills the icon.
	 */
	public static Region createSvgIcon(final SvgIconName svgIconName, String textColor, int height) {
		final Region region = new Region();
		try {
			final SVGPath svgPath = new SVGPath();
			svgPath.setContent(ICON_PATH_MAP.get(svgIconName));
			// Width is derived from the path bounds. For example, bounds 448 wide and 512 high
			// give a ratio of 0.875, so a height of 16 yields a width of 14.
			final double widthToHeightRatio = svgPath.getLayoutBounds().getWidth() / svgPath.getLayoutBounds().getHeight();
			final double minWidth = height * widthToHeightRatio;
			region.setShape(svgPath);
			// Min, preferred and max sizes are set to the same values so layout can neither
			// stretch nor shrink the icon.
			region.setMinSize(minWidth, height);
			region.setPrefSize(minWidth, height);
			region.setMaxSize(minWidth, height);
			region.setStyle(ColorHelper.toBackgroundColorStyle(textColor));
		} catch (Exception e) {
			LOG.error("Unable to create svg icon", e);
		}
		return region;
	}
}
