/*
 * Maps the gallery ids stored in theme files to drawable resources. find scans the constants and
 * returns null for an unknown id, which ThemeFile.read turns into an IOException.
 */
package tv.alvira.home;

/** Wallpapers that ship with the launcher. */
enum ThemeGallery {
    COAST("coast", R.drawable.coast),
    TAIGA("taiga", R.drawable.gallery_taiga),
    DESERT("desert", R.drawable.gallery_desert),
    ALPINE("alpine", R.drawable.gallery_alpine),
    CITY("city", R.drawable.gallery_city),
    ABSTRACT("abstract", R.drawable.gallery_abstract),
    WINTER_TOWN("winter-town", R.drawable.gallery_winter_town),
    WINTER_TREE("winter-tree", R.drawable.gallery_winter_tree);

    final String id;
    final int resource;

    ThemeGallery(String id, int resource) {
        this.id = id;
        this.resource = resource;
    }

    static ThemeGallery find(String id) {
        for (ThemeGallery value : values()) if (value.id.equals(id)) return value;
        return null;
    }
}
