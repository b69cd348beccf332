/*
 * Shows the update dialog for the first argument's URL, or a built-in default, then reports any
 * update failure in an error dialog.
 */
package updater;

import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

public class Main {
	public static void main(String[] args) {
		UpdateWindow updateWindow = new UpdateWindow(args.length > 0 ? args[0] : "http://203.0.113.1/Data/Game/Geister.zip");
		// The dialog is modal, so this call blocks until the worker's done() disposes it.
		updateWindow.setVisible(true);

		try {
			// Rethrows the worker's failure as ExecutionException.
			updateWindow.task.get();
		} catch (ExecutionException | InterruptedException e) {
			JOptionPane.showMessageDialog(null, "Update Game Library ERROR", "Update ERROR",
					JOptionPane.ERROR_MESSAGE);
		}

	}
}
