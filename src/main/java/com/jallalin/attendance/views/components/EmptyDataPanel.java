/*
 * A white placeholder panel that stacks an icon, a bold message and a smaller hint in one centered
 * column. Each constructor chains to the two-argument one, which builds the labels and then
 * overwrites their default text. A null or empty hint hides the hint label. The setters change the
 * text afterwards, and setHint also shows or hides the hint.
 */
package com.jallalin.attendance.views.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EmptyDataPanel extends JPanel {
    private JLabel messageLabel;
    private JLabel hintLabel;
    private JLabel iconLabel;

    public EmptyDataPanel() {
        // These defaults are the same texts initComponents puts in the labels.
        this("Tidak Ada Data Tersedia", "Tambahkan item untuk melihatnya di sini");
    }

    public EmptyDataPanel(String message) {
        this(message, "");
    }

    public EmptyDataPanel(String message, String hint) {
        initComponents();
        messageLabel.setText(message);
        // A hidden label takes up no space in GridBagLayout. The one-argument constructor passes
        // "", so the panel then shows only the icon and the message.
        if (hint != null && !hint.isEmpty()) {
            hintLabel.setText(hint);
        } else {
            hintLabel.setVisible(false);
        }
    }

    private void initComponents() {
        iconLabel = new JLabel();
        messageLabel = new JLabel();
        hintLabel = new JLabel();

        setBackground(Color.WHITE);
        setLayout(new GridBagLayout());

        // Icon
        iconLabel.setFont(new Font("Dialog", Font.PLAIN, 48));
        iconLabel.setForeground(Color.LIGHT_GRAY);
        iconLabel.setText("📋");
        // All three labels use gridx 0 with gridy 0, 1 and 2 and no weights, so they form one
        // column that GridBagLayout centers in the panel.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(iconLabel, gridBagConstraints);

        // Message
        messageLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        messageLabel.setForeground(Color.GRAY);
        messageLabel.setText("Tidak Ada Data Tersedia");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(messageLabel, gridBagConstraints);

        // Hint
        hintLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        hintLabel.setForeground(Color.LIGHT_GRAY);
        hintLabel.setText("Tambahkan item untuk melihatnya di sini");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(hintLabel, gridBagConstraints);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void setHint(String hint) {
        // hintLabel is always set once construction is done, so this check only matters for calls
        // made before that.
        if (hintLabel != null) {
            hintLabel.setText(hint);
            // A non-empty hint shows the label again, even if the constructor hid it.
            hintLabel.setVisible(hint != null && !hint.isEmpty());
        }
    }

    public void setIcon(String icon) {
        iconLabel.setText(icon);
    }
}
