package ru.sytator.mobile.sytator.api;

/**
 * Fixed external links. Their query strings, including the utm tags, are sent exactly as written.
 */
public class UrlConstants {

    // ссылка на сайт с ПО для видеокамеры
    public static final String FIRMWARE_UPDATE_HOST = "http://camservice.example/firmwaredemo/";

    // ссылка на магазин, в котором продают видеокамеры
    public static final String TRICOLOR_CAMERAS_SHOP_LINK = "http://m.shop.camstore.example/catalog/videonablyudenie/?utm_source=application&utm_medium=mobile&utm_campaign=android";

    // страница приложения в Google Play
    public static final String TRICOLOR_GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=com.example.video";

}
