/*
 * Shows the backup window after login, with a list of mail folder names gathered by the login
 * frame, a destination field with a directory chooser, a Backup button and a progress line.
 * Pressing Backup checks that a folder is selected and the destination is not empty, then starts a
 * Backup thread and disables the button until that thread ends. The thread reads each chosen
 * folder through the login frame's open store and writes each message to
 * destination/folderName/n.eml. It stops after 50 saved mails in all when the frame's paid flag is
 * false, then reports the count or the failure in a message dialog.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class MainFrame extends JFrame
{
	/**
	 * Login frame that supplies the folder names, the open mail store, the paid flag, the logger
	 * and the dialog title.
	 */
	LogInFrame frame;
	JList<String> folders;
	JTextField destination;
	JButton backup;
	JLabel progress;
	/**
	 * The most recently started backup thread; it stays null until a click passes both checks.
	 */
	Backup backupThread;

	public MainFrame(LogInFrame logInFrame)
	{
		frame=logInFrame;
		setResizable(false);
		setTitle(frame.getTitle());
		setIconImage(logInFrame.getIconImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 676, 552);
		JPanel contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel top = new JLabel("");
		top.setIcon(new ImageIcon(MainFrame.class.getResource("topbar(676x45).png")));
		top.setBounds(0, 0, 676, 45);
		contentPane.add(top);
		JLabel lblFolders = new JLabel("Select the folders to back up");
		lblFolders.setFont(new Font("Calibri", Font.BOLD, 16));
		lblFolders.setBounds(20, 60, 400, 20);
		contentPane.add(lblFolders);
		// The list is filled from an array built once here, so later changes to foldersName do not
		// appear in it.
		folders = new JList<String>(frame.foldersName.toArray(new String[0]));
		folders.setFont(new Font("Calibri", Font.PLAIN, 14));
		JScrollPane scroll = new JScrollPane(folders);
		scroll.setBounds(20, 90, 630, 250);
		contentPane.add(scroll);
		JLabel lblDestination = new JLabel("Destination");
		lblDestination.setFont(new Font("Calibri", Font.BOLD, 16));
		lblDestination.setBounds(20, 360, 200, 20);
		contentPane.add(lblDestination);
		destination = new JTextField();
		destination.setFont(new Font("Calibri", Font.PLAIN, 14));
		destination.setBounds(20, 390, 520, 32);
		contentPane.add(destination);
		JButton browse = new JButton("Browse");
		browse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser=new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(MainFrame.this)==JFileChooser.APPROVE_OPTION)
				{
					destination.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		browse.setBounds(550, 390, 100, 32);
		contentPane.add(browse);
		backup = new JButton("Backup");
		backup.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The selection is checked before the destination, so when both are missing only
				// the folder message shows.
				if (folders.isSelectionEmpty())
				{
					JOptionPane.showMessageDialog(MainFrame.this, "Please select the folders to back up",frame.dialogTitle,JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
				else if (destination.getText().equals(""))
				{
					JOptionPane.showMessageDialog(MainFrame.this, "Please choose a destination folder",frame.dialogTitle,JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
				else
				{
					// Selected values come in list order, and the destination text is used as
					// typed, so a relative path resolves against the working directory.
					backupThread=new Backup(folders.getSelectedValuesList(), new File(destination.getText()));
					backupThread.start();
					// A disabled button starts no further backups; run() enables it again after
					// its final dialog.
					backup.setEnabled(false);
				}
			}
		});
		backup.setBounds(285, 440, 100, 32);
		contentPane.add(backup);
		progress = new JLabel("");
		progress.setFont(new Font("Calibri", Font.PLAIN, 14));
		progress.setBounds(20, 485, 630, 20);
		contentPane.add(progress);
	}
	class Backup extends Thread
	{
		List<String> chosen;
		File target;

		public Backup(List<String> chosen, File target)
		{
			this.chosen=chosen;
			this.target=target;
		}
		public void run()
		{
			// saved counts mails across all folders, so the trial cap of 50 is shared by the whole
			// run, not applied per folder.
			int saved=0;
			boolean trialEnded=false;
			try
			{
				// Both loops test trialEnded, so reaching the cap skips the remaining messages and
				// the remaining folders.
				for (int f = 0; f < chosen.size() && !trialEnded; f++)
				{
					String name=chosen.get(f);
					Folder folder=frame.store.getFolder(name);
					folder.open(Folder.READ_ONLY);
					File dir=new File(target, name);
					// The result of mkdirs is ignored; if the directory is missing, the
					// FileOutputStream below throws an IOException that the catch reports.
					dir.mkdirs();
					Message[] messages=folder.getMessages();
					for (int i = 0; i < messages.length && !trialEnded; i++)
					{
						// the trial edition saves 50 mails in all
						if (!frame.paid && saved==50)
						{
							// With INBOX (2 mails) then Bulk (60), saved reaches 50 after Bulk
							// message 48, so message 49 sets trialEnded instead of being written,
							// leaving 2 and 48 files.
							trialEnded=true;
						}
						else
						{
							// Files are named by position in the folder starting at 1, so a second
							// run into the same target overwrites files with the same numbers.
							FileOutputStream fout=new FileOutputStream(new File(dir, (i+1)+".eml"));
							messages[i].writeTo(fout);
							fout.close();
							saved++;
							// The line shows the running total across folders and the name of the
							// folder being copied.
							progress.setText("Saved "+saved+" mails ("+name+")");
						}
					}
					// Passing false leaves messages marked deleted unexpunged.
					folder.close(false);
				}
				String done=saved+" mails saved";
				if (trialEnded)
				{
					done+=System.lineSeparator()+"The trial version saves only 50 mails. Purchase licensed edition for saving all data.";
				}
				JOptionPane.showMessageDialog(MainFrame.this, done,frame.dialogTitle,JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(MainFrame.class.getResource("/information.png")));
			}
			catch (MessagingException | IOException ex)
			{
				frame.logger.warning(ex.getMessage());
				JOptionPane.showMessageDialog(MainFrame.this, "Backup failed: "+ex.getMessage(),frame.dialogTitle,JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(MainFrame.class.getResource("/information.png")));
			}
			// This is reached only after the dialog above is dismissed, because showMessageDialog
			// blocks this thread until then.
			backup.setEnabled(true);
		}
	}
}
