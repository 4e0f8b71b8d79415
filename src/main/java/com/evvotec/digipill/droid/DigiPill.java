/*
 * Value object for one audio pill. Gson fills it from the catalogue, and create builds the bundled
 * one; it is serialized both into the user's pill list and into activity extras. The SKU serves as
 * key, id and product id alike, while pillId is a separate field. An image field holds either a
 * drawable name, which drawableId resolves, or a string containing "://". For the latter, the
 * ResId getters return -1 and the Uri getters return the string.
 */
package com.evvotec.digipill.droid;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

/**
 * One audio pill: the store catalogue (assets/json/pills.json, read with Gson) and the user's pills
 * (mypills.dat) hold these. A catalogue pill's key is its SKU.
 */
public class DigiPill implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized pills readable after compatible field
     * changes, such as adding a field, instead of failing on a recomputed id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The catalogue key; getPillKey, getId, getProductId and getSku all return this one value.
     */
    private String sku;
    /**
     * May be absent from the JSON; getAlternativeSku turns null into an empty string so callers
     * need no null check.
     */
    private String alternativeSku;
    private String pillId;
    private String caption;
    private String prescribedFor;
    private String adPitch;
    private String warning;
    /**
     * A colour name such as "green", mapped by getColorResId.
     */
    private String color;
    private String length;
    private String storeImage;
    private String mainImage;
    private String icon;
    private String storeListIcon;
    private String audioUrl;
    private boolean free;
    /**
     * Gson leaves both flags false unless the JSON sets them; create sets both to true, which
     * makes isRemovable false.
     */
    private boolean bundled;

    /**
     * The pill that ships with the app; its sound is a raw resource, so it is never removed.
     */
    public static DigiPill create(String id, String caption, String description, String adpitch,
                                  String warning, String colour, String length, String storeImage,
                                  String icon, String storeListIcon) {
        // The one id serves as SKU and pillId, the single icon serves as both main image and icon,
        // and audioUrl stays null.
        DigiPill pill = new DigiPill();
        pill.sku = id;
        pill.pillId = id;
        pill.caption = caption;
        pill.prescribedFor = description;
        pill.adPitch = adpitch;
        pill.warning = warning;
        pill.color = colour;
        pill.length = length;
        pill.storeImage = storeImage;
        pill.mainImage = icon;
        pill.icon = icon;
        pill.storeListIcon = storeListIcon;
        pill.free = true;
        pill.bundled = true;
        return pill;
    }

    public String getPillKey() {
        return sku;
    }

    public String getId() {
        return getPillKey();
    }

    public String getPillId() {
        return pillId;
    }

    public String getProductId() {
        return sku;
    }

    public String getSku() {
        return getProductId();
    }

    public String getAlternativeSku() {
        return alternativeSku == null ? "" : alternativeSku;
    }

    public String getCaption() {
        return caption;
    }

    public String getPrescription() {
        return prescribedFor;
    }

    public String getAdPitch() {
        return adPitch;
    }

    public String getWarning() {
        return warning;
    }

    public String getLength() {
        return length;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Only a pill built by create, or one whose JSON marks it bundled, reports false.
     */
    public boolean isRemovable() {
        return !bundled;
    }

    /**
     * The R.color id of the pill's colour name, -1 for an unknown one.
     */
    public int getColorResId() {
        // Calling equals on the literal tolerates a null color, which falls through every branch
        // to -1.
        if ("green".equals(color)) {
            return R.color.color_green;
        } else if ("blue".equals(color)) {
            return R.color.color_blue;
        } else if ("pink".equals(color)) {
            return R.color.color_pink;
        } else if ("yellow".equals(color)) {
            return R.color.color_yellow;
        }
        return -1;
    }

    public int getIconResId(Context context) {
        return drawableId(context, icon);
    }

    public int getMainImageResId(Context context) {
        return drawableId(context, mainImage);
    }

    public String getMainImageUri(Context context) {
        return uriOf(mainImage);
    }

    public int getStoreImageResId(Context context) {
        return drawableId(context, storeImage);
    }

    public String getStoreImageUri(Context context) {
        return uriOf(storeImage);
    }

    public int getStoreListIconResId(Context context) {
        return drawableId(context, storeListIcon);
    }

    public String getStoreListIconUri(Context context) {
        return uriOf(storeListIcon);
    }

    /**
     * The drawable named after the image in resource form ("STORE_T-BREAK" is store_t_break), -1
     * for none or for an image given as a URI.
     */
    private static int drawableId(Context context, String image) {
        // A URI image is never looked up as a resource, so callers fall back to the matching Uri
        // getter when they get -1.
        if (image == null || uriOf(image) != null) {
            return -1;
        }
        // Locale.ENGLISH keeps the lower-casing independent of the device language; a Turkish
        // locale would otherwise turn "I" into a dotless i and miss the resource.
        String name = image.toLowerCase(Locale.ENGLISH).replace('-', '_');
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name; that is mapped to -1, the same result as a
        // null or URI image.
        return id == 0 ? -1 : id;
    }

    private static String uriOf(String image) {
        // Any string containing the scheme separator counts as a URI; a bare drawable name gives
        // null.
        return image != null && image.contains("://") ? image : null;
    }
}
