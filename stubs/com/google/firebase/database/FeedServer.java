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

    /** Called by {@link Store} under its lock once the written paths hold their new values; looks only at the posts written. */
    static void afterWrite(Collection<List<String>> paths) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (List<String> p : paths) {
            if (p.size() > 1 && p.get(0).equals("posts")) {
                fill(p.get(1), writes);
            } else if ((p.isEmpty() || p.get(0).equals("posts")) && Store.read(List.of("posts")) instanceof Map<?, ?> posts) {
                for (Object id : posts.keySet()) fill((String) id, writes);
            }
        }
        if (!writes.isEmpty()) Store.write(writes);
    }

    /** The trending and feed entries of post id, once it holds its time and author. */
    private static void fill(String id, Map<List<String>, Object> writes) {
        Object post = Store.read(List.of("posts", id));
        Object time = Store.get(post, List.of("timeMillis")), author = Store.get(post, List.of("userId"));
        if (!(time instanceof Number t) || !(author instanceof String a) || !done.add(id)) return;
        writes.put(List.of("trending", id), -t.longValue());
        if (Store.read(List.of("followers", a)) instanceof Map<?, ?> followers) {
            for (Object follower : followers.keySet()) writes.put(List.of("feed", (String) follower, id), t.longValue());
        }
    }
}
