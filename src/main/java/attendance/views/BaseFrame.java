package attendance.views;

import attendance.utils.window.WindowStateManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Base class for modal window frames.
 * Provides common functionality including operation state tracking,
 * window lifecycle management, and consistent close behavior.
 */
public abstract class BaseFrame extends JDialog {
    protected boolean operationInProgress = false;

    protected BaseFrame(JFrame parent, String title) {
        // Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
        // closed.
        super(parent, title, true); // Set as modal dialog
        setResizable(false);

        // Registration happens in the constructor, so every instance is tracked before it is
        // shown.
        setupBaseWindowBehavior();
        setLocationRelativeTo(parent);
    }

    /**
     * Sets up common window behavior for all frames.
     * Registers with WindowStateManager and handles close operations.
     */
    private void setupBaseWindowBehavior() {
        // Register this window with the state manager
        WindowStateManager.registerWindow(this);
        
        // Configure close operation - use DO_NOTHING to handle closing manually
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        
        // Add window listener for close events
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // With DO_NOTHING_ON_CLOSE, the close button only reaches this handler. The window
                // stays open unless the handler disposes it.
                handleWindowClosing();
            }
            
            @Override
            public void windowClosed(WindowEvent e) {
                // Unregister from state manager
                WindowStateManager.unregisterWindow(BaseFrame.this);
            }
        });
    }

    /**
     * Handles window closing event.
     * Checks for ongoing operations before allowing closure.
     */
    private void handleWindowClosing() {
        // If operation is in progress, don't close
        if (operationInProgress) {
            // While busy, the close request is dropped and cancelOperation is not called. The user
            // has to close again once the operation ends.
            return;
        }
        
        // Check if window can close
        if (canClose()) {
            // Subclass resources are released before dispose, while the window is still valid.
            cleanupResources();
            dispose();
        }
    }

    /**
     * Sets the operation in progress state.
     * Used by subclasses to indicate long-running operations.
     * 
     * @param inProgress Whether an operation is in progress
     */
    protected void setOperationInProgress(boolean inProgress) {
        // The local flag gates closing and the manager's copy answers global queries. Both are set
        // together to stay in step.
        this.operationInProgress = inProgress;
        WindowStateManager.markOperationInProgress(this, inProgress);
    }

    /**
     * Determines if the window can be closed.
     * Subclasses can override to provide custom logic.
     * 
     * @return true if the window can be closed
     */
    protected boolean canClose() {
        return true; // Default: allow closing
    }

    /**
     * Cancels any ongoing operations.
     * Must be implemented by subclasses.
     */
    protected abstract void cancelOperation();

    /**
     * Cleans up resources before the window is closed.
     * Must be implemented by subclasses to release any resources
     * (timers, listeners, background tasks, etc.).
     */
    protected abstract void cleanupResources();
    
    /**
     * Override dispose to ensure the window is unregistered.
     * This catches cases where dispose() is called from outside handleWindowClosing.
     */
    @Override
    public void dispose() {
        // Ensure window is unregistered before disposal
        WindowStateManager.unregisterWindow(this);
        // Unregistering first is harmless even though windowClosed unregisters again, because the
        // repeat call does nothing.
        super.dispose();
    }
}
