/*
 * Extends FlowLayout so that its reported sizes count every row the children wrap into, using the
 * width the container has, or the width of its nearest sized ancestor. layoutSize does the row
 * arithmetic for both preferred and minimum size. layoutContainer lays out as FlowLayout does,
 * then compares the new preferred size with the one stored in lastPreferredSize and asks the
 * parent to revalidate when it changed. Both minimumLayoutSize and the scroll-pane case trim the
 * width by hgap plus one, so the container is allowed to narrow and rewrap.
 */
package com.jallalin.attendance.views.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred and minimum size cover every wrapped row at the container's
 * current width, so a toolbar that wraps onto a second row gets the height for it. Invisible
 * children take no space.
 */
public class WrapLayout extends FlowLayout {

    /** Preferred size reported by the last layout pass, to notice when the row count changes. */
    private Dimension lastPreferredSize;

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        // Lets the container shrink so the rows can wrap again when the window gets narrower.
        minimum.width -= getHgap() + 1;
        return minimum;
    }

    /**
     * Lays out as FlowLayout does, then asks the parent to lay out again when the wrapped height
     * has changed, because the parent sized this container from the old height.
     */
    @Override
    public void layoutContainer(Container target) {
        super.layoutContainer(target);
        Dimension size = preferredLayoutSize(target);
        // The first pass only records the size; later passes revalidate the parent on a change,
        // queued with invokeLater so it does not re-enter the layout pass that is running.
        if (lastPreferredSize != null && !lastPreferredSize.equals(size)) {
            Container parent = target.getParent();
            if (parent != null) {
                SwingUtilities.invokeLater(parent::revalidate);
            }
        }
        lastPreferredSize = size;
    }

    /**
     * Sums up the rows the children fill at the available width, using their preferred or
     * minimum sizes.
     */
    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            // A container not laid out yet has width 0; then the nearest sized ancestor limits
            // the rows, and without one everything goes on a single row.
            int targetWidth = target.getSize().width;
            Container container = target;
            // Climbs the ancestors until one reports a non-zero width.
            while (targetWidth == 0 && container.getParent() != null) {
                container = container.getParent();
                targetWidth = container.getSize().width;
            }
            if (targetWidth == 0) {
                // With no width anywhere the limit is effectively unbounded, so no component
                // wraps.
                targetWidth = Integer.MAX_VALUE;
            }

            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = target.getInsets();
            int horizontalSpace = insets.left + insets.right + hgap * 2;
            int maxRowWidth = targetWidth - horizontalSpace;

            Dimension result = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            boolean anyVisible = false;

            for (int i = 0; i < target.getComponentCount(); i++) {
                Component component = target.getComponent(i);
                if (!component.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                // Checking rowWidth > 0 puts a component wider than the limit alone on its row
                // instead of emitting an empty row first. For example, with maxRowWidth 200 and
                // hgap 5, two 100-wide buttons need 100 + 5 + 100 = 205 pixels, so the second one
                // wraps.
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxRowWidth) {
                    addRow(result, rowWidth, rowHeight, vgap);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                if (rowWidth > 0) {
                    rowWidth += hgap;
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
                anyVisible = true;
            }
            // With no visible child, the size is only the insets plus the gaps.
            if (anyVisible) {
                addRow(result, rowWidth, rowHeight, vgap);
            }

            result.width += horizontalSpace;
            result.height += insets.top + insets.bottom + vgap * 2;

            // Inside a scroll pane the preferred width must not hold the viewport open.
            if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid()) {
                // The trim applies only to a valid container inside a scroll pane, so the first
                // measurement before layout is left whole.
                result.width -= hgap + 1;
            }
            return result;
        }
    }

    private static void addRow(Dimension result, int rowWidth, int rowHeight, int vgap) {
        result.width = Math.max(result.width, rowWidth);
        // vgap is added only between rows, never before the first.
        if (result.height > 0) {
            result.height += vgap;
        }
        result.height += rowHeight;
    }
}
