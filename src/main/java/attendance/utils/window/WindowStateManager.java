package attendance.utils.window;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;

/**
 * Central registry for tracking application windows and their operation states.
 * Supports all Window types.
 */
public class WindowStateManager {
    // Track all active windows
    private static final Set<Window> activeWindows = 
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    // Track which windows have ongoing operations
    private static final Map<Window, Boolean> windowOperationStates = 
        new ConcurrentHashMap<>();
    
    // Track singleton windows by class
    private static final Map<Class<? extends Window>, Window> singletonWindows = 
        new ConcurrentHashMap<>();
    
    private WindowStateManager() {
        // Utility class
    }
    
    /**
     * Registers a window for state tracking.
     * 
     * @param window The window to register
     */
    public static void registerWindow(Window window) {
        // ConcurrentHashMap rejects null keys, so null is refused here with a clear message
        // instead of failing inside the map.
        if (window == null) {
            throw new IllegalArgumentException("Window cannot be null");
        }
        
        activeWindows.add(window);
        // Every registered window starts idle. markOperationInProgress only updates windows that
        // already have an entry here.
        windowOperationStates.put(window, false);
    }
    
    /**
     * Unregisters a window from state tracking.
     * 
     * @param window The window to unregister
     */
    public static void unregisterWindow(Window window) {
        // Null is ignored so cleanup paths can call this without checking first.
        if (window == null) {
            return;
        }
        
        // Removal is idempotent. BaseFrame unregisters both in dispose() and in windowClosed, and
        // the second call finds nothing.
        activeWindows.remove(window);
        windowOperationStates.remove(window);
        
        // Remove from singleton registry if present
        singletonWindows.values().remove(window);
    }
    
    /**
     * Marks that a window has an ongoing operation.
     * 
     * @param window The window to mark
     * @param inProgress Whether an operation is in progress
     */
    public static void markOperationInProgress(Window window, boolean inProgress) {
        // Windows that were never registered, or were already unregistered, are ignored, so a late
        // call after closing cannot add the window back: the check and the update are one atomic step.
        if (window != null) {
            windowOperationStates.computeIfPresent(window, (w, old) -> inProgress);
        }
    }
    
    /**
     * Checks if a window has an ongoing operation.
     * 
     * @param window The window to check
     * @return true if operation in progress
     */
    public static boolean isOperationInProgress(Window window) {
        // Unknown windows read as idle.
        return window != null && windowOperationStates.getOrDefault(window, false);
    }
    
    /**
     * Checks if any registered window has an ongoing operation.
     * 
     * @return true if any window has operation in progress
     */
    public static boolean isAnyOperationInProgress() {
        // Returns false when nothing is registered.
        return windowOperationStates.values().stream()
            .anyMatch(inProgress -> inProgress);
    }
    
    /**
     * Gets all windows with active operations.
     * 
     * @return List of windows with operations in progress
     */
    public static List<Window> getWindowsWithActiveOperations() {
        // Builds a new list each call. Iterating the concurrent map does not throw if windows
        // change meanwhile.
        List<Window> windows = new ArrayList<>();
        
        for (Map.Entry<Window, Boolean> entry : windowOperationStates.entrySet()) {
            if (entry.getValue()) {
                windows.add(entry.getKey());
            }
        }
        
        return windows;
    }
    
    /**
     * Registers a frame for state tracking.
     * @deprecated Use registerWindow() instead.
     */
    @Deprecated
    public static void registerFrame(JFrame frame) {
        registerWindow(frame);
    }
    
    /**
     * Unregisters a frame from state tracking.
     * @deprecated Use unregisterWindow() instead.
     */
    @Deprecated
    public static void unregisterFrame(JFrame frame) {
        unregisterWindow(frame);
    }
    
    /**
     * Gets all frames with active operations.
     * @deprecated Use getWindowsWithActiveOperations() instead.
     */
    @Deprecated
    public static List<JFrame> getFramesWithActiveOperations() {
        List<JFrame> frames = new ArrayList<>();
        
        for (Map.Entry<Window, Boolean> entry : windowOperationStates.entrySet()) {
            // Busy windows that are not JFrames, such as BaseFrame dialogs, are left out of this
            // list.
            if (entry.getValue() && entry.getKey() instanceof JFrame) {
                frames.add((JFrame) entry.getKey());
            }
        }
        
        return frames;
    }
    
    /**
     * Gets the total number of active windows.
     * 
     * @return Count of active windows
     */
    public static int getActiveWindowCount() {
        return activeWindows.size();
    }
    
    /**
     * Clears all window tracking.
     */
    public static void clearAll() {
        activeWindows.clear();
        windowOperationStates.clear();
        singletonWindows.clear();
    }
}
