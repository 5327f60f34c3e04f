// Stand-in for the app's server that fills the post lists (trending and each user's feed), run by the Realtime
// Database replacement after every write: when a post appears under posts/<id>, trending/<id> gets minus its
// timeMillis (the newest first in ascending order), and feed/<follower>/<id> its timeMillis for each follower of
// its author. Nothing else.
package com.google.firebase.database;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FeedServer {
    private static final Set<String> done = new HashSet<>();

    private FeedServer() {}

    /** Called by {@link Store} under its lock once the written paths hold their new values. */
    static void afterWrite(Collection<List<String>> paths) {
        if (paths.stream().noneMatch(p -> p.isEmpty() || p.get(0).equals("posts"))) return;
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        if (Store.read(List.of("posts")) instanceof Map<?, ?> posts) {
            posts.forEach((id, post) -> {
                Object time = Store.get(post, List.of("timeMillis")), author = Store.get(post, List.of("userId"));
                if (!(time instanceof Number t) || !(author instanceof String) || !done.add((String) id)) return;
                writes.put(List.of("trending", (String) id), -t.longValue());
                if (Store.read(List.of("followers", (String) author)) instanceof Map<?, ?> followers) {
                    for (Object follower : followers.keySet()) writes.put(List.of("feed", (String) follower, (String) id), t.longValue());
                }
            });
        }
        if (!writes.isEmpty()) Store.write(writes);
    }
}
