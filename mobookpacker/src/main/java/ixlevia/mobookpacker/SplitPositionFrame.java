/*
 * A modal dialog shows read-only text in which the user moves the caret to choose a split point,
 * then closes it with Enter or the button; a caller sets the text, shows the dialog and reads the
 * caret offset once it is hidden.
 */
package ixlevia.mobookpacker;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SplitPositionFrame extends JDialog implements ActionListener, KeyListener
{
    private JTextArea textArea = new JTextArea();

    public SplitPositionFrame(Frame owner)
    {
        // The final true makes the dialog modal, so showing it blocks the caller until one of the
        // handlers hides it.
        super (owner, "select split position", true);
        textArea.setEditable(false);

        // The caret is made visible explicitly so the chosen position stays visible in the
        // non-editable area.
        textArea.getCaret().setVisible(true);
        textArea.addKeyListener(this);


        this.getContentPane().setLayout(new BorderLayout());

        JButton jbtn = new JButton("Use current caret position");
        jbtn.addActionListener(this);
        this.getContentPane().add(jbtn, BorderLayout.SOUTH);
        JScrollPane jsp = new JScrollPane(textArea);
        this.getContentPane().add(jsp, BorderLayout.CENTER);

        this.setSize(600,600);
    }

    public void keyPressed(KeyEvent e)
    {

    }

    public void keyReleased(KeyEvent e)
    {

    }

    public void keyTyped(KeyEvent e)
    {
        // Only Enter closes the dialog; any other typed key is ignored.
        if( e.getKeyChar() == '\n' )
        {
            this.setVisible(false);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        this.setVisible(false);
    }

    public void setText(String str)
    {
        textArea.setText(str);
        // The caret starts at the end, so for a 120-character text the default offset is 120.
        textArea.setCaretPosition(str.length());
    }

    /**
     * Returns a character offset between 0 and the text length.
     */
    public int getCaretPosition()
    {
        return textArea.getCaretPosition();
    }
}
