package co.ixtara.app;

import com.jarir.reader.R;

/** The custom views' XML attributes (res/values/attrs.xml), in the order the views read them. */
public class Styleables {
    public static final int[] PageFlipItemView = R.styleable.PageFlipItemView;
    public static final int[] ExpandableTextView = R.styleable.ExpandableTextView;
    public static final int[] UserInfoWidget = R.styleable.UserInfoWidget;
    public static final int[] PackageView = R.styleable.PackageView;
    public static final int[] UserPhotoWidget = R.styleable.UserPhotoWidget;
}
