/*
 * An immutable record of one pinned page: its title plus every argument that remoteIntent needs to
 * reopen it. LayoutDrawListener rebuilds it from saved JSON using these field names.
 * ActionReceiver copies it under a new title, and candidateIdentity is the key passed to
 * unpinFavorite.
 */
package unnamed;

public final class FavoriteItem {
    public final String title;
    public final String experienceId;
    public final String requestId;
    public final String base;
    public final String manifestUrl;
    public final String candidateIdentity;
    public final String manifestContentHash;
    public final int manifestSize;
    public final boolean allowInsecureHttp;

    public FavoriteItem(String title, String experienceId, String requestId, String base,
            String manifestUrl, String candidateIdentity, String manifestContentHash, int manifestSize,
            boolean allowInsecureHttp) {
        this.title = title;
        this.experienceId = experienceId;
        this.requestId = requestId;
        this.base = base;
        this.manifestUrl = manifestUrl;
        this.candidateIdentity = candidateIdentity;
        this.manifestContentHash = manifestContentHash;
        this.manifestSize = manifestSize;
        this.allowInsecureHttp = allowInsecureHttp;
    }
}
