/*
 * Client-side Minecraft screen that shows either a scrolling console or a full-screen line editor,
 * chosen each frame by Shell.isEditMode(). In console mode, rebuildDisplay wraps Shell's history
 * lines and the locally typed input by pixel width into displayLines, keeps the last 17 rows and
 * works out where the blinking cursor goes; the dirty flag makes that rebuild run only after input
 * changes or after the listener given to Shell fires. In editor mode, ensureEditorReady copies
 * Shell's buffer into editorLines once, keys edit that local copy, and saveEditor hands it back to
 * Shell. keyPressed and charTyped send each key to whichever mode is active, and render picks the
 * matching drawing path.
 */
package org.talrono.jscomputer.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.brinevel.Shell;
import org.lwjgl.glfw.GLFW;
import org.talrono.jscomputer.block.ComputerBlockEntity;

/**
 * Terminal/editor GUI that syncs with the active Shell instance bound to the world computer.
 */
public class ComputerScreen extends Screen {

    /**
     * Size of the black panel, which is centred on screen; text is inset by PAD on every side.
     */
    private static final int GUI_WIDTH = 320;
    private static final int GUI_HEIGHT = 180;
    private static final int PAD = 5;

    /**
     * Both rebuildDisplay and render lock this list, so render never draws it while it is being
     * cleared and refilled.
     */
    private final List<String> displayLines = Collections.synchronizedList(new ArrayList<>());

    /**
     * Text typed at the prompt that has not been submitted yet; charTyped stops adding characters
     * at 256.
     */
    private final StringBuilder currentInput = new StringBuilder();
    /**
     * Insertion index into currentInput, kept within 0..length by clampInputCursor.
     */
    private int inputCursor = 0;
    /**
     * -1 means the user is not browsing history; otherwise it is an index into
     * Shell.getInputHistory().
     */
    private int historyBrowseIndex = -1;
    /**
     * Input that was being typed when browsing started; it is restored when Down moves past the
     * newest entry.
     */
    private String historyBrowseDraft = "";

    /**
     * Row within displayLines and character column on that row, set by rebuildDisplay and read by
     * render to place the cursor.
     */
    private int cursorRenderLine = 0;
    private int cursorRenderColumn = 0;
    /**
     * Set by edits and by the Shell listener; render clears it and rebuilds the console rows only
     * when it is true.
     */
    private boolean dirty = true;

    /**
     * True once editorLines holds a copy of Shell's buffer; while it is true, later changes to
     * that buffer are not reloaded.
     */
    private boolean editorLoaded = false;
    /**
     * The editing operations and clampEditorCursor keep at least one line here, so
     * editorCursorLine always has a line to index.
     */
    private final List<String> editorLines = new ArrayList<>();
    private int editorCursorLine = 0;
    private int editorCursorColumn = 0;
    /**
     * First visible line and first visible character column; the column gives horizontal scrolling
     * for lines wider than the panel.
     */
    private int editorScrollLine = 0;
    private int editorScrollColumn = 0;
    /**
     * True after any edit and false after a successful save; it drives the " *" title mark and the
     * "[modified]" status.
     */
    private boolean editorDirty = false;
    /**
     * Set by the first exit request while there are unsaved changes; any edit or save clears it,
     * so discarding needs a second exit request with no edit in between.
     */
    private boolean editorExitArmed = false;
    /**
     * Temporary message and the System.currentTimeMillis() time it stops showing; after that the
     * status row shows the cursor position.
     */
    private String editorStatus = "";
    private long editorStatusUntil = 0;

    public ComputerScreen() {
        super(Component.literal("JS-VM Console"));
    }

    /**
     * Syncs the active instance before the prompt is made visible, so the prompt belongs to the
     * block's instance. The listener passed to Shell only sets dirty, which leaves all rebuilding
     * to the next render.
     */
    @Override
    protected void init() {
        super.init();
        syncActiveInstanceFromWorld();
        Shell.addOutput(s -> dirty = true);
        Shell.ensurePromptVisible();
        dirty = true;
    }

    /**
     * Runs on init and on every frame. It switches Shell to the instance id stored in the block
     * entity at Shell.getComputerPos(), but only when that block is a ComputerBlockEntity, has an
     * id, and the id differs from the active one. It returns early when no world is loaded.
     */
    private void syncActiveInstanceFromWorld() {
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        if (!(minecraft.level.getBlockEntity(Shell.getComputerPos()) instanceof ComputerBlockEntity blockEntity)) {
            return;
        }
        if (!blockEntity.hasInstanceId() || blockEntity.getInstanceId().equals(Shell.getActiveInstanceId())) {
            return;
        }
        Shell.setActiveInstance(blockEntity.getInstanceId());
        Shell.ensurePromptVisible();
        dirty = true;
    }

    /**
     * Closing while editing calls closeEditorFromUi without passing editorLines, so unsaved local
     * edits are not handed to Shell. The listener is then set to null so Shell no longer holds on
     * to this screen, and history is saved.
     */
    @Override
    public void onClose() {
        if (Shell.isEditMode()) {
            Shell.closeEditorFromUi();
        }
        Shell.setOutput(null);
        Shell.saveHistory();
        super.onClose();
    }

    /**
     * Rebuilds the console rows and cursor position from Shell's history plus currentInput. If the
     * last history line is incomplete (such as a prompt), the input is appended to it so typing
     * appears after the prompt; otherwise the input gets its own rows. The cursor row and column
     * come from wrapping only the text before the cursor and taking the last wrapped row and its
     * length. Because wrapping is greedy per character, that row matches the same row of the full
     * wrap.
     */
    private void rebuildDisplay() {
        synchronized (displayLines) {
            displayLines.clear();
            // Clamped before use because inputCursor is read below to cut the input at the cursor.
            clampInputCursor();

            List<String> hist = Shell.getHistory();
            int maxWidth = GUI_WIDTH - PAD * 2;
            // 17 rows of 10 px plus the 5 px top pad take 175 of the 180 px panel height.
            int maxVisible = 17;
            boolean lineComplete = Shell.isLastLineComplete();
            String input = currentInput.toString();
            int safeCursor = Math.max(0, Math.min(inputCursor, input.length()));

            List<String> allLines = new ArrayList<>();
            int globalCursorLine = -1;
            int globalCursorColumn = 0;

            for (int i = 0; i < hist.size(); i++) {
                String line = hist.get(i);
                boolean lastHistoryLine = i == hist.size() - 1;
                // Only the final history line can carry the input; earlier lines are wrapped on
                // their own.
                if (lastHistoryLine && !lineComplete) {
                    int before = allLines.size();
                    allLines.addAll(wrapLine(line + input, maxWidth));

                    List<String> cursorWrapped = wrapLine(line + input.substring(0, safeCursor), maxWidth);
                    if (cursorWrapped.isEmpty()) {
                        globalCursorLine = before;
                        globalCursorColumn = 0;
                    } else {
                        globalCursorLine = before + cursorWrapped.size() - 1;
                        globalCursorColumn = cursorWrapped.get(cursorWrapped.size() - 1).length();
                    }
                } else {
                    allLines.addAll(wrapLine(line, maxWidth));
                }
            }

            // If the last line is complete and the input is empty, no input row is added and the
            // fallback below places the cursor.
            if (lineComplete && !input.isEmpty()) {
                int before = allLines.size();
                allLines.addAll(wrapLine(input, maxWidth));
                List<String> cursorWrapped = wrapLine(input.substring(0, safeCursor), maxWidth);
                if (cursorWrapped.isEmpty()) {
                    globalCursorLine = before;
                    globalCursorColumn = 0;
                } else {
                    globalCursorLine = before + cursorWrapped.size() - 1;
                    globalCursorColumn = cursorWrapped.get(cursorWrapped.size() - 1).length();
                }
            }

            // Guarantees one row, so the indexing at the end of the list below cannot fail on
            // empty history.
            if (allLines.isEmpty()) {
                allLines.add("");
            }
            // Still -1 when no input row set the cursor; the cursor then sits at the end of the
            // last row.
            if (globalCursorLine < 0) {
                globalCursorLine = allLines.size() - 1;
                globalCursorColumn = allLines.get(allLines.size() - 1).length();
            }

            // Keeps only the newest rows. For example, 20 wrapped rows give overflow 3, rows 3..19
            // are shown, and a cursor on global row 19 is drawn on display row 16.
            int overflow = Math.max(0, allLines.size() - maxVisible);
            for (int i = overflow; i < allLines.size(); i++) {
                displayLines.add(allLines.get(i));
            }

            cursorRenderLine = globalCursorLine - overflow;
            // A cursor that scrolled above the visible rows (a very long input with the cursor
            // near its start) is pinned to the top-left.
            if (cursorRenderLine < 0) {
                cursorRenderLine = 0;
                cursorRenderColumn = 0;
            } else if (cursorRenderLine >= displayLines.size()) {
                cursorRenderLine = displayLines.size() - 1;
                cursorRenderColumn = displayLines.get(cursorRenderLine).length();
            } else {
                cursorRenderColumn = Math.max(0, Math.min(globalCursorColumn, displayLines.get(cursorRenderLine).length()));
            }
        }
    }

    private void clampInputCursor() {
        if (inputCursor < 0) {
            inputCursor = 0;
        } else if (inputCursor > currentInput.length()) {
            inputCursor = currentInput.length();
        }
    }

    /**
     * Replaces the input and puts the cursor at the end; null and empty both give an empty input.
     * It leaves historyBrowseIndex alone, so callers manage browsing state.
     */
    private void setCurrentInput(String value) {
        currentInput.setLength(0);
        if (value != null && !value.isEmpty()) {
            currentInput.append(value);
        }
        inputCursor = currentInput.length();
        dirty = true;
    }

    /**
     * Direction -1 is older and +1 is newer. With history [a,b,c] and no browsing, Up saves the
     * draft and shows c (index 2), and further Ups show b and then a, staying at index 0. Down
     * from c gives index 3, which is past the end, so the draft comes back and browsing ends. Down
     * while not browsing does nothing, and an empty history ignores both keys.
     */
    private void navigateInputHistory(int direction) {
        List<String> inputs = Shell.getInputHistory();
        if (inputs.isEmpty()) {
            return;
        }

        if (historyBrowseIndex == -1) {
            if (direction < 0) {
                historyBrowseDraft = currentInput.toString();
                historyBrowseIndex = inputs.size() - 1;
                setCurrentInput(inputs.get(historyBrowseIndex));
            }
            return;
        }

        int next = historyBrowseIndex + direction;
        if (next < 0) {
            next = 0;
        }
        if (next >= inputs.size()) {
            historyBrowseIndex = -1;
            setCurrentInput(historyBrowseDraft);
            historyBrowseDraft = "";
            return;
        }
        historyBrowseIndex = next;
        setCurrentInput(inputs.get(historyBrowseIndex));
    }

    /**
     * Wraps text into rows no wider than maxWidth pixels. It drops \r, splits on \n with limit -1
     * so trailing empty lines stay ("a\n" gives rows "a" and ""), and then fills each row
     * greedily, one character at a time; the character that would overflow starts the next row.
     * Null or empty input gives a single "" row, so the result always has at least one row.
     */
    private List<String> wrapLine(String line, int maxWidth) {
        List<String> result = new ArrayList<>();
        if (line == null || line.isEmpty()) {
            result.add("");
            return result;
        }

        String normalized = line.replace("\r", "");
        String[] logicalLines = normalized.split("\n", -1);
        for (String logicalLine : logicalLines) {
            String current = "";
            for (char c : logicalLine.toCharArray()) {
                if (font.width(current + c) > maxWidth) {
                    result.add(current);
                    current = String.valueOf(c);
                } else {
                    current += c;
                }
            }
            if (!current.isEmpty()) {
                result.add(current);
            } else if (logicalLine.isEmpty()) {
                result.add("");
            }
        }
        return result;
    }

    /**
     * Drops the local copy when Shell has left edit mode, does nothing when a copy is already
     * loaded, and otherwise loads a fresh copy with the cursor and scroll at the origin. render,
     * charTyped and keyPressed all call it, so whichever runs first after edit mode starts does
     * the load.
     */
    private void ensureEditorReady() {
        if (!Shell.isEditMode()) {
            if (editorLoaded) {
                resetEditorState();
            }
            return;
        }

        if (editorLoaded) {
            return;
        }

        editorLines.clear();
        editorLines.addAll(Shell.getEditorBufferSnapshot());
        // An empty snapshot still gets one line so cursor indexing works.
        if (editorLines.isEmpty()) {
            editorLines.add("");
        }
        editorCursorLine = 0;
        editorCursorColumn = 0;
        editorScrollLine = 0;
        editorScrollColumn = 0;
        editorDirty = false;
        editorExitArmed = false;
        editorLoaded = true;
        setEditorStatus("Ctrl+O save, Ctrl+X exit, Ctrl+G help");
    }

    private void resetEditorState() {
        editorLoaded = false;
        editorLines.clear();
        editorCursorLine = 0;
        editorCursorColumn = 0;
        editorScrollLine = 0;
        editorScrollColumn = 0;
        editorDirty = false;
        editorExitArmed = false;
        editorStatus = "";
        editorStatusUntil = 0;
    }

    /**
     * The message replaces the position line on the status row for 3.5 seconds.
     */
    private void setEditorStatus(String message) {
        editorStatus = message;
        editorStatusUntil = System.currentTimeMillis() + 3500L;
    }

    private String currentEditorStatus() {
        if (System.currentTimeMillis() < editorStatusUntil) {
            return editorStatus;
        }
        return "Ln " + (editorCursorLine + 1) + ", Col " + (editorCursorColumn + 1) + (editorDirty ? "   [modified]" : "");
    }

    /**
     * Removes characters from the end one at a time until the font width fits. Null or empty gives
     * "".
     */
    private String truncateToWidth(String value, int width) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String out = value;
        while (!out.isEmpty() && font.width(out) > width) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * Rows left after the pads, the 10 px title row and the 20 px help and status rows: (180 - 10
     * - 10 - 20) / 10 = 14 lines. It never returns less than 1.
     */
    private int editorVisibleLines() {
        int headerHeight = 10;
        int footerHeight = 20;
        int usable = GUI_HEIGHT - PAD * 2 - headerHeight - footerHeight;
        return Math.max(1, usable / 10);
    }

    /**
     * 320 - 2*5 - 2 = 308 px of text width, with a little room left for the cursor bar.
     */
    private int editorUsableTextWidth() {
        return GUI_WIDTH - PAD * 2 - 2;
    }

    /**
     * Sums per-character widths over [start, end), with both ends clamped into the line; an end
     * before start gives 0. Cursor placement and horizontal scrolling both use this measure.
     */
    private int linePixelWidth(String line, int start, int end) {
        if (line == null || line.isEmpty()) {
            return 0;
        }
        int safeStart = Math.max(0, Math.min(start, line.length()));
        int safeEnd = Math.max(safeStart, Math.min(end, line.length()));
        int width = 0;
        for (int i = safeStart; i < safeEnd; i++) {
            width += font.width(String.valueOf(line.charAt(i)));
        }
        return width;
    }

    /**
     * Returns the exclusive end index of the longest run from start that fits in maxWidth,
     * measured by the same per-character sum as linePixelWidth. Null or empty lines give 0.
     */
    private int findEndByPixelWidth(String line, int start, int maxWidth) {
        if (line == null || line.isEmpty()) {
            return 0;
        }
        int safeStart = Math.max(0, Math.min(start, line.length()));
        int width = 0;
        int end = safeStart;
        while (end < line.length()) {
            int charWidth = font.width(String.valueOf(line.charAt(end)));
            if (width + charWidth > maxWidth) {
                break;
            }
            width += charWidth;
            end++;
        }
        return end;
    }

    /**
     * Restores the non-empty invariant, clamps the line first and then the column to that line's
     * length. The column is changed for good, so a column lost on a short line does not come back
     * on a longer one.
     */
    private void clampEditorCursor() {
        if (editorLines.isEmpty()) {
            editorLines.add("");
        }
        if (editorCursorLine < 0) {
            editorCursorLine = 0;
        } else if (editorCursorLine >= editorLines.size()) {
            editorCursorLine = editorLines.size() - 1;
        }

        int lineLen = editorLines.get(editorCursorLine).length();
        if (editorCursorColumn < 0) {
            editorCursorColumn = 0;
        } else if (editorCursorColumn > lineLen) {
            editorCursorColumn = lineLen;
        }
    }

    private void ensureCursorVisible() {
        int visibleLines = editorVisibleLines();
        if (editorCursorLine < editorScrollLine) {
            editorScrollLine = editorCursorLine;
        } else if (editorCursorLine >= editorScrollLine + visibleLines) {
            editorScrollLine = editorCursorLine - visibleLines + 1;
        }
        if (editorScrollLine < 0) {
            editorScrollLine = 0;
        }

        String line = editorLines.get(editorCursorLine);
        // After moving to a shorter line, the old scroll column can lie past the line's end.
        if (editorScrollColumn > line.length()) {
            editorScrollColumn = line.length();
        }

        if (editorCursorColumn < editorScrollColumn) {
            editorScrollColumn = editorCursorColumn;
        } else {
            int maxWidth = editorUsableTextWidth();
            while (editorScrollColumn < editorCursorColumn && linePixelWidth(line, editorScrollColumn, editorCursorColumn) > maxWidth) {
                editorScrollColumn++;
            }
            while (editorScrollColumn > 0 && linePixelWidth(line, editorScrollColumn - 1, editorCursorColumn) <= maxWidth) {
                editorScrollColumn--;
            }
        }
        if (editorScrollColumn < 0) {
            editorScrollColumn = 0;
        }
    }

    /**
     * Expects the cursor column to be within the line. Like every edit, it marks the buffer
     * modified and disarms a pending discard-exit.
     */
    private void insertEditorChar(char code) {
        String line = editorLines.get(editorCursorLine);
        String updated = line.substring(0, editorCursorColumn) + code + line.substring(editorCursorColumn);
        editorLines.set(editorCursorLine, updated);
        editorCursorColumn++;
        editorDirty = true;
        editorExitArmed = false;
        dirty = true;
    }

    /**
     * Splits the line at the cursor; the text right of the cursor becomes a new line below, and
     * the cursor moves to its start.
     */
    private void insertEditorNewLine() {
        String line = editorLines.get(editorCursorLine);
        String left = line.substring(0, editorCursorColumn);
        String right = line.substring(editorCursorColumn);
        editorLines.set(editorCursorLine, left);
        editorLines.add(editorCursorLine + 1, right);
        editorCursorLine++;
        editorCursorColumn = 0;
        editorDirty = true;
        editorExitArmed = false;
        dirty = true;
    }

    private void backspaceEditor() {
        if (editorCursorColumn > 0) {
            String line = editorLines.get(editorCursorLine);
            String updated = line.substring(0, editorCursorColumn - 1) + line.substring(editorCursorColumn);
            editorLines.set(editorCursorLine, updated);
            editorCursorColumn--;
            editorDirty = true;
            editorExitArmed = false;
            dirty = true;
            return;
        }

        if (editorCursorLine > 0) {
            String current = editorLines.remove(editorCursorLine);
            editorCursorLine--;
            String prev = editorLines.get(editorCursorLine);
            editorCursorColumn = prev.length();
            editorLines.set(editorCursorLine, prev + current);
            editorDirty = true;
            editorExitArmed = false;
            dirty = true;
        }
    }

    /**
     * Forward delete; at the end of a line it pulls the next line up onto this one. The cursor
     * does not move, and on the last line's end nothing changes.
     */
    private void deleteEditor() {
        String line = editorLines.get(editorCursorLine);
        if (editorCursorColumn < line.length()) {
            String updated = line.substring(0, editorCursorColumn) + line.substring(editorCursorColumn + 1);
            editorLines.set(editorCursorLine, updated);
            editorDirty = true;
            editorExitArmed = false;
            dirty = true;
            return;
        }

        if (editorCursorLine < editorLines.size() - 1) {
            String next = editorLines.remove(editorCursorLine + 1);
            editorLines.set(editorCursorLine, line + next);
            editorDirty = true;
            editorExitArmed = false;
            dirty = true;
        }
    }

    /**
     * Hands the local lines to Shell; on success it clears the modified state and shows the saved
     * path, and on failure the buffer stays modified. Editing goes on either way because
     * editorLoaded stays true.
     */
    private void saveEditor() {
        boolean saved = Shell.saveEditorFromUi(editorLines);
        if (saved) {
            editorDirty = false;
            editorExitArmed = false;
            setEditorStatus("Saved " + Shell.getEditorFilePath());
        } else {
            setEditorStatus("Save failed");
        }
        dirty = true;
    }

    /**
     * Ctrl+X and Escape both come here. With unsaved changes, the first request only arms and
     * warns; a second request, or any request on a clean buffer, closes the editor in Shell and
     * discards the local copy.
     */
    private void requestEditorExit() {
        if (editorDirty && !editorExitArmed) {
            editorExitArmed = true;
            setEditorStatus("Unsaved changes: Ctrl+O then Ctrl+X, or Ctrl+X again to discard");
            dirty = true;
            return;
        }

        Shell.closeEditorFromUi();
        resetEditorState();
        dirty = true;
    }

    /**
     * Clamping must come before ensureCursorVisible, because that method indexes editorLines by
     * the cursor line. The three fills draw a 4 px dark border, a 2 px lighter border and the
     * black body.
     */
    private void renderEditor(GuiGraphics graphics, int left, int top) {
        clampEditorCursor();
        ensureCursorVisible();

        graphics.fill(left - 4, top - 4, left + GUI_WIDTH + 4, top + GUI_HEIGHT + 4, 0xFF444444);
        graphics.fill(left - 2, top - 2, left + GUI_WIDTH + 2, top + GUI_HEIGHT + 2, 0xFF888888);
        graphics.fill(left, top, left + GUI_WIDTH, top + GUI_HEIGHT, 0xFF000000);

        int textX = left + PAD;
        int titleY = top + PAD;
        int firstLineY = titleY + 10;
        int visibleLines = editorVisibleLines();
        int usableWidth = editorUsableTextWidth();

        String title = "EDIT " + Shell.getEditorFilePath() + (editorDirty ? " *" : "");
        graphics.drawString(font, truncateToWidth(title, GUI_WIDTH - PAD * 2), textX, titleY, 0xFF7CFC00, false);

        for (int row = 0; row < visibleLines; row++) {
            int lineIndex = editorScrollLine + row;
            if (lineIndex >= editorLines.size()) {
                break;
            }

            String line = editorLines.get(lineIndex);
            // Each row is sliced from the horizontal scroll column up to what fits in the usable
            // width, so long lines are cut rather than wrapped.
            int start = Math.min(editorScrollColumn, line.length());
            int end = findEndByPixelWidth(line, start, usableWidth);
            String view = line.substring(start, end);
            int y = firstLineY + row * 10;
            graphics.drawString(font, view, textX, y, 0xFFE0E0E0, false);

            // The cursor is drawn during the first 500 ms of each second, which makes it blink.
            if (lineIndex == editorCursorLine && (System.currentTimeMillis() % 1000) < 500) {
                // Clamping to at least start keeps the bar from being measured from left of the
                // visible slice.
                int cursorIndex = Math.max(start, Math.min(editorCursorColumn, line.length()));
                int cursorX = textX + linePixelWidth(line, start, cursorIndex);
                graphics.fill(cursorX, y, cursorX + 1, y + 9, -1);
            }
        }

        // The help row sits 18 px and the status row 9 px above the bottom pad.
        int helpY = top + GUI_HEIGHT - PAD - 18;
        int statusY = top + GUI_HEIGHT - PAD - 9;
        graphics.drawString(font, "^O Save  ^X Exit  ^G Help", textX, helpY, 0xFFAAAAAA, false);
        graphics.drawString(font, truncateToWidth(currentEditorStatus(), GUI_WIDTH - PAD * 2), textX, statusY, 0xFFAAAAAA, false);
    }

    /**
     * Draws a translucent dim over the whole window as the background.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x60000000);
    }

    /**
     * Instance sync and editor loading run every frame, so a mode change made by Shell shows up
     * without a key press. Edit mode returns early, so console rows are not rebuilt while the
     * editor is showing.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        syncActiveInstanceFromWorld();
        ensureEditorReady();

        // Integer centring of the fixed-size panel in the current window.
        int left = (this.width - GUI_WIDTH) / 2;
        int top = (this.height - GUI_HEIGHT) / 2;

        if (Shell.isEditMode()) {
            renderEditor(graphics, left, top);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // The flag is cleared first, so output that arrives during the rebuild marks the screen again.
        if (dirty) {
            dirty = false;
            rebuildDisplay();
        }

        graphics.fill(left - 4, top - 4, left + GUI_WIDTH + 4, top + GUI_HEIGHT + 4, 0xFF444444);
        graphics.fill(left - 2, top - 2, left + GUI_WIDTH + 2, top + GUI_HEIGHT + 2, 0xFF888888);
        graphics.fill(left, top, left + GUI_WIDTH, top + GUI_HEIGHT, 0xFF000000);

        // Holds the lock so the rows and cursor fields are read together, not during a rebuild.
        synchronized (displayLines) {
            int y = top + PAD;
            for (int i = 0; i < displayLines.size(); i++) {
                graphics.drawString(font, displayLines.get(i), left + PAD, y, 0xFFE0E0E0, false);
                y += 10;
            }

            if ((System.currentTimeMillis() % 1000) < 500 && !displayLines.isEmpty()) {
                int safeLine = Math.max(0, Math.min(cursorRenderLine, displayLines.size() - 1));
                String line = displayLines.get(safeLine);
                int safeCol = Math.max(0, Math.min(cursorRenderColumn, line.length()));
                int x = left + PAD + font.width(line.substring(0, safeCol));
                int cursorY = top + PAD + safeLine * 10;
                // Skips the bar when it would land on the panel's right edge or beyond.
                if (x < left + GUI_WIDTH - 1) {
                    graphics.fill(x, cursorY, x + 1, cursorY + 9, 0xFFAAAAAA);
                }
            }
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Control characters are refused in both modes; keys such as Enter, Backspace and Tab are
     * handled in keyPressed instead. At the prompt, typing inserts at the cursor and ends history
     * browsing. Once the input holds 256 characters, further characters go to the default Screen
     * handling instead.
     */
    @Override
    public boolean charTyped(char code, int modifiers) {
        if (Shell.isEditMode()) {
            ensureEditorReady();
            if (Character.isISOControl(code)) {
                return false;
            }
            insertEditorChar(code);
            return true;
        }

        if (Character.isISOControl(code)) {
            return false;
        }
        if (currentInput.length() < 256) {
            currentInput.insert(inputCursor, code);
            inputCursor++;
            historyBrowseIndex = -1;
            historyBrowseDraft = "";
            dirty = true;
            return true;
        }
        return super.charTyped(code, modifiers);
    }

    /**
     * In edit mode every key is consumed, including unmapped ones, so Escape never reaches the
     * default Screen handling that would close the screen; Escape asks to exit the editor instead.
     * Ctrl+S behaves the same as Ctrl+O.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;

        if (Shell.isEditMode()) {
            ensureEditorReady();

            if (ctrl && (keyCode == GLFW.GLFW_KEY_O || keyCode == GLFW.GLFW_KEY_S)) {
                saveEditor();
                return true;
            }
            if (ctrl && keyCode == GLFW.GLFW_KEY_X) {
                requestEditorExit();
                return true;
            }
            if (ctrl && keyCode == GLFW.GLFW_KEY_G) {
                setEditorStatus("Ctrl+O save, Ctrl+X exit, arrows move, Enter new line");
                dirty = true;
                return true;
            }
            // Ctrl+K deletes the cursor line, keeps at least one line, and moves the cursor up if
            // it was on the last line.
            if (ctrl && keyCode == GLFW.GLFW_KEY_K) {
                if (!editorLines.isEmpty()) {
                    editorLines.remove(editorCursorLine);
                    if (editorLines.isEmpty()) {
                        editorLines.add("");
                    }
                    if (editorCursorLine >= editorLines.size()) {
                        editorCursorLine = editorLines.size() - 1;
                    }
                    clampEditorCursor();
                    editorDirty = true;
                    editorExitArmed = false;
                    dirty = true;
                }
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                insertEditorNewLine();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                backspaceEditor();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DELETE) {
                deleteEditor();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT) {
                if (editorCursorColumn > 0) {
                    editorCursorColumn--;
                } else if (editorCursorLine > 0) {
                    editorCursorLine--;
                    editorCursorColumn = editorLines.get(editorCursorLine).length();
                }
                clampEditorCursor();
                dirty = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_RIGHT) {
                int lineLen = editorLines.get(editorCursorLine).length();
                if (editorCursorColumn < lineLen) {
                    editorCursorColumn++;
                } else if (editorCursorLine < editorLines.size() - 1) {
                    editorCursorLine++;
                    editorCursorColumn = 0;
                }
                clampEditorCursor();
                dirty = true;
                return true;
            }
            // Up and Down keep the column number but clamp it to the new line's length.
            if (keyCode == GLFW.GLFW_KEY_UP) {
                if (editorCursorLine > 0) {
                    editorCursorLine--;
                    clampEditorCursor();
                }
                dirty = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                if (editorCursorLine < editorLines.size() - 1) {
                    editorCursorLine++;
                    clampEditorCursor();
                }
                dirty = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_HOME) {
                editorCursorColumn = 0;
                dirty = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_END) {
                editorCursorColumn = editorLines.get(editorCursorLine).length();
                dirty = true;
                return true;
            }
            // Page Up and Page Down move by the visible row count (14), stopping at the first or
            // last line.
            if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
                editorCursorLine = Math.max(0, editorCursorLine - editorVisibleLines());
                clampEditorCursor();
                dirty = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
                editorCursorLine = Math.min(editorLines.size() - 1, editorCursorLine + editorVisibleLines());
                clampEditorCursor();
                dirty = true;
                return true;
            }
            // Tab inserts two spaces using two ordinary inserts.
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                insertEditorChar(' ');
                insertEditorChar(' ');
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                requestEditorExit();
                return true;
            }
            return true;
        }

        // Ctrl+C clears the input and ends history browsing. If Shell.interruptCurrentProgram()
        // returns false, it echoes "^C" and shows the prompt again.
        if (ctrl && keyCode == GLFW.GLFW_KEY_C) {
            currentInput.setLength(0);
            inputCursor = 0;
            historyBrowseIndex = -1;
            historyBrowseDraft = "";
            if (!Shell.interruptCurrentProgram()) {
                Shell.println("^C");
                Shell.ensurePromptVisible();
            }
            dirty = true;
            return true;
        }
        // The input is cleared before it is handed over, and Shell.submitLine is tried first; only
        // when that returns false does the text go to Shell.exec. Blank lines are passed on as
        // well.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            String val = currentInput.toString();
            currentInput.setLength(0);
            inputCursor = 0;
            historyBrowseIndex = -1;
            historyBrowseDraft = "";
            if (!Shell.submitLine(val)) {
                Shell.exec(val);
            }
            dirty = true;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (inputCursor > 0) {
                currentInput.deleteCharAt(inputCursor - 1);
                inputCursor--;
                historyBrowseIndex = -1;
                historyBrowseDraft = "";
                dirty = true;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            if (inputCursor < currentInput.length()) {
                currentInput.deleteCharAt(inputCursor);
                historyBrowseIndex = -1;
                historyBrowseDraft = "";
                dirty = true;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            if (inputCursor > 0) {
                inputCursor--;
                dirty = true;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            if (inputCursor < currentInput.length()) {
                inputCursor++;
                dirty = true;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            inputCursor = 0;
            dirty = true;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            inputCursor = currentInput.length();
            dirty = true;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            navigateInputHistory(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            navigateInputHistory(1);
            return true;
        }
        // Unhandled keys, including Escape at the console, fall through to the default Screen
        // behaviour.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
