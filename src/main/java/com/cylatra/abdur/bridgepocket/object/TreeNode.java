package com.cylatra.abdur.bridgepocket.object;

import java.util.List;

/**
 * A node of a convention's bid tree. The label of a bid is "BID : description"; the root has an
 * empty label.
 */
public class TreeNode {

    private static final String INDENT = "    ";

    private final String label;
    private final List<TreeNode> children;

    public TreeNode(String label, List<TreeNode> children) {
        this.label = label;
        this.children = children;
    }

    public void addChildren(TreeNode child) {
        children.add(child);
    }

    /**
     * The whole tree below this node, one label per line, each child indented one step further
     * than its parent. An empty label (the root) takes no line, so its children start at the left
     * margin.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        append(builder, 0);
        return builder.toString();
    }

    private void append(StringBuilder builder, int depth) {
        int childDepth = depth;
        if (label != null && !label.isEmpty()) {
            for (int i = 0; i < depth; i++) {
                builder.append(INDENT);
            }
            builder.append(label).append('\n');
            childDepth = depth + 1;
        }
        for (TreeNode child : children) {
            child.append(builder, childDepth);
        }
    }
}
