// Stand-in for the hosts that LogInFrame reaches, for tests and tries on a machine without them (see README):
// GreenMail's IMAPS on 127.0.0.1:3993 stands for imap.mail.yahoo.com, with one account filled from a folder,
// and 127.0.0.1:80 accepts and closes connections for the public host (www.google.com) that tells a wrong
// password from a lost connection. stubs/hosts points both names here.
// Usage: MailServerStandIn <address> <password> <folder>; each subfolder becomes an IMAP folder, each .eml file in it a message.
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailServerStandIn
{
	public static void main(String args[]) throws Exception
	{
		GreenMail greenMail=new GreenMail(new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		greenMail.start();
		GreenMailUser account=greenMail.setUser(args[0], args[0], args[1]);
		ImapHostManager manager=greenMail.getManagers().getImapHostManager();
		File[] dirs=new File(args[2]).listFiles();
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
			if (!dir.isDirectory())
			{
				continue;
			}
			MailFolder folder=dir.getName().equalsIgnoreCase("INBOX") ? manager.getInbox(account) : manager.createMailbox(account, dir.getName());
			File[] mails=dir.listFiles();
			Arrays.sort(mails);
			for (File mail : mails)
			{
				if (mail.getName().endsWith(".eml"))
				{
					try (InputStream in=new FileInputStream(mail))
					{
						folder.appendMessage(new MimeMessage(null, in), new Flags(), new Date());
					}
				}
			}
		}
		ServerSocket publicHost=new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		new Thread()
		{
			public void run()
			{
				while (true)
				{
					try
					{
						publicHost.accept().close();
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		}.start();
		System.out.println("Stand-in ready: IMAPS on 127.0.0.1:3993 for "+args[0]+", public host on 127.0.0.1:80");
	}
}
