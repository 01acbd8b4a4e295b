/*
 * Holds one project's description as public final fields. The suggestions list is stored as
 * passed, without a copy, so later changes the caller makes to that list show through here.
 */
package unnamed;

import java.util.ArrayList;

public final class ProjectDescriptor {
    public final String id;
    public final String kind;
    public final String title;
    public final String description;
    public final boolean acceptsPrompt;
    public final String promptHint;
    public final ArrayList<String> suggestions;

    public ProjectDescriptor(String id, String kind, String title, String description,
            boolean acceptsPrompt, String promptHint, ArrayList<String> suggestions) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.description = description;
        this.acceptsPrompt = acceptsPrompt;
        this.promptHint = promptHint;
        this.suggestions = suggestions;
    }
}
