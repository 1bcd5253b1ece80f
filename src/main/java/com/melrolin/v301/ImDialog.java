/*
 * Shows a short message in a non-modal window owned by a frame. Call setMessage, then arrange,
 * then showDialog. Both the OK button and the window's close box dispose of the window.
 */
package com.melrolin.v301;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** A message window with a button that closes it; not modal. */
public class ImDialog extends Dialog
{
    public ImDialog(Frame frame, String title)
    {
        super(frame, title, false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                dispose();
            }
        });
    }

    public final void setMessage(String message)
    {
        add(new Label(message), BorderLayout.CENTER);
    }

    public final void arrange()
    {
        Button button = new Button("OK");
        button.addActionListener(e -> dispose());
        Panel panel = new Panel();
        panel.add(button);
        add(panel, BorderLayout.SOUTH);
        // pack sizes the window from the label and button added before it, and centring on the
        // owner needs that size, so both must follow setMessage and the button.
        pack();
        setLocationRelativeTo(getOwner());
    }

    public final void showDialog()
    {
        setVisible(true);
    }
}
