/*
 * Drives the application's windows end to end with JUnit 4. A mail server is started once with
 * three folders built from .eml files (60 in Bulk, 2 in INBOX, 1 in Work), then each test opens
 * frames on the event thread, clicks buttons and reads the message dialogs that result. The
 * helpers keep pace with background threads by polling: await retries a condition, showing finds a
 * visible window of a given type, and answerMessage dismisses the current option pane.
 * closeWindows disposes every window after each test, so later lookups only see fresh windows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs each job through the program's windows against MailServerStandIn (see README); surefire points
// the mail host and the public host at it and user.home into target/.
public class JobsTest
{
	/**
	 * Account registered with the mail server; tests log in with it and the password secret.
	 */
	static final String ADDRESS="me@yahoo.com";

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		new File(System.getProperty("user.home"), "Documents").mkdirs();
		File mails=new File("target/mails");
		// The 60 Bulk mails plus the 2 in INBOX exceed the 50-mail trial cap, which
		// trialSavesFiftyMailsInAll relies on.
		for (int i = 1; i <= 60; i++)
		{
			write(new File(mails, "Bulk"), i, "Bulk "+i);
		}
		write(new File(mails, "INBOX"), 1, "Hello 1");
		write(new File(mails, "INBOX"), 2, "Hello 2");
		write(new File(mails, "Work"), 1, "Report");
		MailServerStandIn.main(new String[] {ADDRESS, "secret", mails.getPath()});
	}

	static void write(File dir, int n, String subject) throws Exception
	{
		dir.mkdirs();
		// Each file is a minimal message with a Subject header, a blank line and a one-line body,
		// all with CRLF endings.
		Files.writeString(new File(dir, n+".eml").toPath(), "Subject: "+subject+"\r\n\r\nbody\r\n");
	}

	@After
	public void closeWindows() throws Exception
	{
		// Disposing on the event thread and waiting for it keeps one test's windows out of the
		// next test's searches.
		EventQueue.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	@Test
	public void startShowsTrialNoticeThenLogInWindow() throws Exception
	{
		// main(null) takes the normal launch path, including the trial notice shown before the
		// login window.
		LogInFrame.main(null);
		assertTrue(answerMessage().contains("will save only 50 mails in trial version"));
		assertEquals("V19.0", showing(LogInFrame.class).getTitle());
	}

	@Test
	public void logInNeedsBothFieldsAndAValidAddress() throws Exception
	{
		LogInFrame frame=newFrame();
		logIn(frame, "", "secret");
		assertEquals("Please fill all the fields", answerMessage());
		logIn(frame, "me@yahoo", "secret");
		assertEquals("Please enter a valid email address", answerMessage());
		// authThread staying null shows that neither rejected input started authentication.
		assertNull(frame.authThread);
	}

	@Test
	public void logInListsFoldersOpensBackupWindowAndRemembersCredentials() throws Exception
	{
		// The credentials file lives at a fixed path under user.home; deleting it first means the
		// saved state comes only from this login.
		File saved=new File(System.getProperty("user.home"), "Library/Application Support/Mailvault Yahoo Backup Tool/user.txt");
		saved.delete();
		LogInFrame frame=newFrame();
		EventQueue.invokeAndWait(() -> frame.credentialsCB.setSelected(true));
		logIn(frame, ADDRESS, "secret");
		showing(MainFrame.class);
		// The login frame is disposed once the backup window opens, which makes isDisplayable turn
		// false.
		await(() -> !frame.isDisplayable());
		assertTrue(frame.foldersName.containsAll(List.of("INBOX", "Work", "Bulk")));
		// Only the file's owner may read and write it.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(saved.toPath())));

		LogInFrame next=newFrame();
		assertEquals(ADDRESS, field(next, false).getText());
		assertEquals("secret", field(next, true).getText());
		assertTrue(next.credentialsCB.isSelected());

		// An empty credentials file makes the next frame start with the checkbox cleared.
		Files.writeString(saved.toPath(), "");
		assertFalse(newFrame().credentialsCB.isSelected());
	}

	@Test
	public void enterPressedTwiceLogsInOnce() throws Exception
	{
		LogInFrame frame=newFrame();
		Thread[] logins=new Thread[2];
		// Each Enter press is dispatched on the event thread and the thread it started is
		// captured, so both can be joined before windows are counted.
		for (int i = 0; i < 2; i++)
		{
			int press=i;
			EventQueue.invokeAndWait(() ->
			{
				JTextField password=field(frame, true);
				field(frame, false).setText(ADDRESS);
				password.setText("secret");
				password.dispatchEvent(new KeyEvent(password, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				logins[press]=frame.authThread;
			});
		}
		logins[0].join();
		logins[1].join();
		int opened=0;
		for (Window w : Window.getWindows())
		{
			// Only showing MainFrames count, because getWindows can still list windows disposed
			// earlier.
			opened+=w instanceof MainFrame && w.isShowing() ? 1 : 0;
		}
		assertEquals(1, opened);
	}

	@Test
	public void wrongPasswordSaysInvalidCredentials() throws Exception
	{
		LogInFrame frame=newFrame();
		logIn(frame, ADDRESS, "wrong");
		assertTrue(answerMessage().startsWith("Invalid Credentials"));
		// After a rejected login the button is enabled again so the user can retry.
		assertTrue(frame.logInButton.isEnabled());
	}

	@Test
	public void backupSavesChosenFoldersAsEml() throws Exception
	{
		MainFrame backup=loggedIn();
		File target=new File("target/backup-chosen");
		backUp(backup, target);
		// With no selection the first check fails, so no backup thread is created.
		assertEquals("Please select the folders to back up", answerMessage());
		assertNull(backup.backupThread);

		backUp(backup, target, "INBOX", "Work");
		// INBOX holds 2 mails and Work holds 1, which gives 3.
		assertEquals("3 mails saved", answerMessage());
		assertEquals("Hello 2", subject(new File(target, "INBOX/2.eml")));
		assertEquals("Report", subject(new File(target, "Work/1.eml")));
	}

	@Test
	public void trialSavesFiftyMailsInAll() throws Exception
	{
		MainFrame backup=loggedIn();
		File target=new File("target/backup-trial");
		backUp(backup, target, "INBOX", "Bulk");
		assertTrue(answerMessage().startsWith("50 mails saved"+System.lineSeparator()+"The trial version saves only 50 mails."));
		// The 2 INBOX files and 48 Bulk files make up the 50 mails saved before the cap.
		assertEquals(2, new File(target, "INBOX").list().length);
		assertEquals(48, new File(target, "Bulk").list().length);
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception
	{
		LogInFrame frame=newFrame();
		// the About icon stands at the right end of the top bar
		EventQueue.invokeLater(() -> ((JButton) frame.getContentPane().getComponentAt(645, 15)).doClick());
		AboutDialog about=showing(AboutDialog.class);
		assertTrue(about.isModal());
		String text="";
		for (Component c : about.getContentPane().getComponents())
		{
			text+=c instanceof JLabel ? ((JLabel) c).getText()+"|" : "";
		}
		// Labels appear in the order they were added, each followed by a bar: the icon label with
		// empty text, the name, then the version.
		assertEquals("|Mailvault Yahoo Backup Tool|Version V19.0|", text);
	}

	static LogInFrame newFrame() throws Exception
	{
		LogInFrame[] frame=new LogInFrame[1];
		// The frame is built and shown on the event thread, and the one-element array carries it
		// out of the lambda.
		EventQueue.invokeAndWait(() -> { frame[0]=new LogInFrame(false); frame[0].setVisible(true); });
		return frame[0];
	}

	static void logIn(LogInFrame frame, String user, String pass)
	{
		// invokeLater is used because the click may open a modal dialog that would block an
		// invokeAndWait caller until the dialog is answered.
		EventQueue.invokeLater(() ->
		{
			field(frame, false).setText(user);
			field(frame, true).setText(pass);
			frame.logInButton.doClick();
		});
	}

	static MainFrame loggedIn() throws Exception
	{
		logIn(newFrame(), ADDRESS, "secret");
		return showing(MainFrame.class);
	}

	static void backUp(MainFrame backup, File target, String... folders)
	{
		EventQueue.invokeLater(() ->
		{
			for (String name : folders)
			{
				// Indexes follow foldersName order, the same order the backup list was built from.
				int i=backup.frame.foldersName.indexOf(name);
				backup.folders.addSelectionInterval(i, i);
			}
			backup.destination.setText(target.getPath());
			backup.backup.doClick();
		});
	}

	static JTextField field(Container parent, boolean password)
	{
		for (Component c : parent.getComponents())
		{
			// Matches a JPasswordField when password is true and any other JTextField otherwise,
			// searching depth-first and returning the first match.
			if (c instanceof JTextField && c instanceof JPasswordField==password)
			{
				return (JTextField) c;
			}
			JTextField inside=c instanceof Container ? field((Container) c, password) : null;
			if (inside!=null)
			{
				return inside;
			}
		}
		return null;
	}

	static String subject(File eml) throws Exception
	{
		try (InputStream in=new FileInputStream(eml))
		{
			// A null Session is enough to parse a stored message and read its headers.
			return new MimeMessage(null, in).getSubject();
		}
	}

	// finds the showing message dialog, reads its message, closes it and waits until its caller has disposed it
	static String answerMessage() throws Exception
	{
		JDialog[] dialog=new JDialog[1];
		await(() ->
		{
			for (Window w : Window.getWindows())
			{
				// A message dialog is recognized by a JOptionPane as the first child of its
				// content pane; if several are showing, the last one found is kept.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				{
					dialog[0]=(JDialog) w;
				}
			}
			return dialog[0]!=null;
		});
		JOptionPane pane=(JOptionPane) dialog[0].getContentPane().getComponent(0);
		// Setting the value is what pressing the pane's button does: the dialog closes and the
		// blocked caller continues.
		EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		// Waiting here makes sure that the state the caller sets after the dialog, such as a
		// re-enabled button, is in place before the assertions run.
		await(() -> !dialog[0].isDisplayable());
		return String.valueOf(pane.getMessage());
	}

	static <T extends Window> T showing(Class<T> type) throws Exception
	{
		Window[] found=new Window[1];
		await(() ->
		{
			for (Window w : Window.getWindows())
			{
				// When several windows match, the last one in getWindows order wins.
				found[0]=type.isInstance(w) && w.isShowing() ? w : found[0];
			}
			return found[0]!=null;
		});
		return type.cast(found[0]);
	}

	static void await(BooleanSupplier condition) throws Exception
	{
		// Up to 200 tries 100 ms apart, about 20 seconds, before the final assertion fails the
		// test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
