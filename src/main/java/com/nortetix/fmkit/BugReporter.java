/*
 * Builds a modal dialog with an e-mail field, a description area and Send and Cancel buttons. Send
 * trims the address and refuses an empty one. It then passes the address, the description, an
 * empty attached text, the license's order id and the license info to the plug-in's reportProblem.
 * An IOException or InvalidLicenseException is shown in an error box, and the dialog stays open.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog that sends a bug report (the user's address and description, with the license
 * information) through the plug-in's reportProblem.
 */
public class BugReporter extends JDialog {
    private final JTextField emailField = new JTextField(30);
    private final JTextArea descriptionArea = new JTextArea(8, 30);

    public BugReporter(JDialog owner, NortetixPlugin plugin, Registration registration) {
        // The true argument makes the dialog modal, so showing it blocks input to the owner until
        // dispose is called.
        super(owner, "Report a bug", true);
        JPanel fields = new JPanel(new BorderLayout(4, 4));
        fields.add(new JLabel("Your e-mail address:"), BorderLayout.NORTH);
        fields.add(emailField, BorderLayout.CENTER);
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.add(fields, BorderLayout.NORTH);
        content.add(new JScrollPane(descriptionArea), BorderLayout.CENTER);
        JButton send = new JButton("Send");
        JButton cancel = new JButton("Cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(send);
        buttons.add(cancel);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        // pack sizes the dialog from its components' preferred sizes, so it must come after
        // setContentPane and before centring on the owner.
        pack();
        setLocationRelativeTo(owner);
        cancel.addActionListener(e -> dispose());
        send.addActionListener(e -> {
            try {
                // The empty check throws an IOException so that a missing address reaches the same
                // error box as a failed send.
                if (emailField.getText().trim().isEmpty()) {
                    throw new IOException("You must enter an email address");
                }
                ((RegisterablePlugin) plugin).reportProblem(emailField.getText().trim(), descriptionArea.getText(), "",
                    registration.getLicense(false).getOrderID(), registration.getLicenseInfo(), true);
                // Closes only after reportProblem returned without throwing; on failure the fields
                // keep their text for another try.
                dispose();
            } catch (IOException | InvalidLicenseException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Report a bug", JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
