/*
 * Builds a modal dialog with a status label above a progress bar and runs the update in a
 * SwingWorker. The worker starts only once the window has opened and passes the label and bar to
 * Update. On success it shows a restart message, and in either case it closes the dialog; failures
 * are left to whoever calls get on the task.
 */
package updater;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public class UpdateWindow extends JDialog {
	/**
	 * Package-visible so Main can call get on it after the dialog closes.
	 */
	SwingWorker<Void, Void> task;

	UpdateWindow(String url) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// A single column 282 pixels wide; the label row is 48 pixels high and the progress row
		// 76.
		gridBagLayout.columnWidths = new int[] { 282, 0 };
		gridBagLayout.rowHeights = new int[] { 48, 76, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		JLabel infoLabel = new JLabel("New label");
		infoLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		infoLabel.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gbc_infoLabel = new GridBagConstraints();
		gbc_infoLabel.fill = GridBagConstraints.BOTH;
		gbc_infoLabel.insets = new Insets(0, 0, 5, 0);
		gbc_infoLabel.gridx = 0;
		gbc_infoLabel.gridy = 0;
		getContentPane().add(infoLabel, gbc_infoLabel);

		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		getContentPane().add(panel, gbc_panel);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JProgressBar progressBar = new JProgressBar();
		panel.add(progressBar);

		setSize(300, 200);
		setLocationRelativeTo(null); // 視窗置中
		// Modal, so setVisible blocks its caller until closeWindow disposes the dialog.
		setModal(true);
		task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				Update update = new Update(url, infoLabel, progressBar);
				update.run();
				return null;
			}

			@Override
			protected void done() {
				// Rethrows a failure from doInBackground as ExecutionException, which skips the
				// success message.
				try {
					get();
					JOptionPane.showMessageDialog(null, "Update done. Please restart the client.", "Update Complete",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (InterruptedException | ExecutionException e) {
					// Main reports the failure
				}
				closeWindow();
			}
		};
		// The worker starts from windowOpened, since setVisible on this modal dialog does not
		// return until the dialog is disposed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				task.execute();
			}
		});

	}

	void closeWindow() {
		// notify needs the dialog's monitor, hence the synchronized block; it wakes any thread
		// waiting on this dialog before dispose releases the modal setVisible.
		synchronized (this) {
			notify();
		}
		dispose();
	}
}
