/*
 * Builds a fixed-size dialog owned by the login frame that shows an icon, the frame's dialogTitle
 * as the name and the frame's window title as the version. Its OK button disposes the dialog, and
 * every component sits at an absolute pixel position.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog
{
	public AboutDialog(LogInFrame frame, boolean modal)
	{
		super(frame, modal);
		setTitle(frame.dialogTitle);
		setResizable(false);
		setBounds(100, 100, 360, 170);
		JPanel contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		setContentPane(contentPane);
		// With a null layout each component needs its own setBounds, or it stays zero-sized and
		// does not show.
		contentPane.setLayout(null);

		JLabel icon = new JLabel("");
		icon.setIcon(new ImageIcon(AboutDialog.class.getResource("/about-icon.png")));
		icon.setBounds(20, 20, 32, 32);
		contentPane.add(icon);
		JLabel name = new JLabel(frame.dialogTitle);
		name.setFont(new Font("Calibri", Font.BOLD, 16));
		name.setBounds(70, 20, 270, 20);
		contentPane.add(name);
		// A window title of V19.0 on the owner shows here as Version V19.0.
		JLabel version = new JLabel("Version "+frame.getTitle());
		version.setFont(new Font("Calibri", Font.PLAIN, 14));
		version.setBounds(70, 45, 270, 20);
		contentPane.add(version);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		ok.setBounds(140, 90, 80, 28);
		contentPane.add(ok);
	}
}
