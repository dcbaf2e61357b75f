/*
 * An empty JFrame subclass that adds no members.
 */
import javax.swing.JFrame;

public class ActivationFrame extends JFrame
{
}
