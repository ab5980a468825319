/*
 * Shows a modal license-key dialog around LicenseKeyEntryPanel and reports whether a key was
 * accepted. showDialog loads the registration into the panel and blocks in setVisible until the
 * dialog is disposed. It then returns hitOK, which is set only after OK is pressed and
 * panel.checkLicense passes. Cancel and help close the dialog without setting it, and the bug
 * button opens a BugReporter on top. addOtherButton has to be called before showDialog, because
 * showDialog does not return until the dialog closes.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LicenseKeyEntryDialog extends JDialog {
    private final static Logger log = Logger.getLogger(LicenseKeyEntryDialog.class.getName());
    private final Registration registration;
    /**
     * True only once OK was pressed with a license that passed the check; showDialog returns it.
     */
    private boolean hitOK = false;
    /**
     * Supplies the support URL and is told about retryable registration failures.
     */
    private final NortetixPlugin whichPlugin;

    public LicenseKeyEntryDialog(final Frame owner, final Registration registration, final NortetixPlugin whichPlugin) {
        super(owner);
        this.registration = registration;
        this.whichPlugin = whichPlugin;
        setModal(true);
        setResizable(false);
        initComponents();
    }

    /**
     * The flag is handed straight to the panel with the registration.
     */
    public boolean showDialog(final boolean showLicenseKey) {
        panel.setRegistration(registration, showLicenseKey);
        pack();
        // The fixed position overrides the centring done in initComponents.
        setLocation(150, 150);
        // Because the dialog is modal, this call blocks until one of the button handlers disposes
        // it.
        setVisible(true);
        toBack();
        toFront();
        return hitOK;
    }

    /**
     * Builds the dialog's widgets and wires up the button actions.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panel = new LicenseKeyEntryPanel();
        panel1 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();
        bugButton = new JButton();
        otherButton = new JButton();

        //======== this ========
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new BorderLayout());
                contentPanel.add(panel, BorderLayout.CENTER);

                //======== panel1 ========
                {
                    panel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

                    //---- okButton ----
                    okButton.setText("OK");
                    panel1.add(okButton);

                    //---- cancelButton ----
                    cancelButton.setText("Cancel");
                    panel1.add(cancelButton);

                    //---- helpButton ----
                    helpButton.setText("Ask a question");
                    panel1.add(helpButton);

                    //---- bugButton ----
                    bugButton.setText("Report a bug");
                    panel1.add(bugButton);

                    //---- otherButton ----
                    otherButton.setText("[OtherButton]");
                    panel1.add(otherButton);
                }
                contentPanel.add(panel1, BorderLayout.SOUTH);
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
        getRootPane().setDefaultButton(okButton);
        // Kept hidden until addOtherButton gives it an action.
        otherButton.setVisible(false);

        // When the check fails, the dialog stays open so the user can correct the key; a
        // RegisterablePlugin is notified only when the exception says a retry is possible.
        okButton.addActionListener((evt) -> {
            try {
                panel.checkLicense();
                hitOK = true;
                dispose();
            } catch (final InvalidLicenseException e) {
                log.info("Registration failed with exception: " + e.getMessage());
                if (e.isPossibleToRetry() && whichPlugin instanceof RegisterablePlugin) {
                    ((RegisterablePlugin)whichPlugin).registrationDidChange();
                }
            }
        });
        cancelButton.addActionListener((e) -> dispose());
        // The button is hidden when no support URL exists, but its listener is still attached.
        if (whichPlugin.getSupportUrl() == null) {
            helpButton.setVisible(false);
        }
        // The dialog is disposed before the URL opens, so showDialog returns false.
        helpButton.addActionListener((e) -> {
            dispose();
            launch(whichPlugin.getSupportUrl());
        });
        bugButton.addActionListener((e) -> {
            // The reporter is owned by this dialog and gets the same plugin and registration.
            BugReporter dialog = new BugReporter(this, whichPlugin, registration);
            dialog.pack();
            dialog.setVisible(true);
        });
    }

    // Opens the URL with the system's default handler and returns the exit code of the launching command
    public int launch(final String url) {
        Process process;
        try {
            // Any name containing "Windows" picks the protocol handler; every other system gets
            // open.
            boolean isWindows = System.getProperty("os.name").contains("Windows");

            String[] cmd;
            if(isWindows) {
                // On Windows the URL is handed to the URL protocol handler as one argument, with no
                // shell to split it at an ampersand. On every other system the open command is used.
                cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
            }
            else {
                cmd = new String[]{"open", url};
            }

            // The command goes in as an array with no shell, so the URL stays a single argument.
            process = Runtime.getRuntime().exec(cmd);
            // Waits for the launcher to exit on the calling thread; an interruption or exec
            // failure is rethrown wrapped in a RuntimeException.
            process.waitFor();
            return process.exitValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Setting the action also takes the button text from the action's name. The return value lets
     * a call like addOtherButton(a).showDialog(false) be chained.
     */
    public LicenseKeyEntryDialog addOtherButton(final Action buttonAction) {
        otherButton.setAction(buttonAction);
        otherButton.setVisible(true);
        return this;
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private LicenseKeyEntryPanel panel;
    private JPanel panel1;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JButton bugButton;
    private JButton otherButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
