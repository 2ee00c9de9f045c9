/*
 * Runs one text input step for the controller. Action 0 commits the whole string. Any other action
 * first tries to resume a pending auto start and commits the text, or falls back to processInput
 * when there is nothing to resume.
 */
package com.velriria.funaudio.cosyvoice;

// 按 action 提交字符串，或处理气泡输入的单个字符。
public final class CharInputRunnable implements Runnable {
    public final int action;
    public final InputController controller;
    public final String text;

    public CharInputRunnable(InputController controller, String text, int action) {
        this.action = action;
        this.controller = controller;
        this.text = text;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                controller.commitString(text);
                break;
            default:
            if (controller.service.resumePendingAutoStart()) {
                // Uppercase first characters are committed as the whole string, others as a single
                // char; text must be non-empty here, or charAt(0) throws.
                if (Character.isUpperCase(text.charAt(0))) {
                    controller.commitString(text);
                } else {
                    controller.commitChar(text.charAt(0));
                }
            } else {
                controller.processInput(text, "processBubbleChar");
            }
                break;
        }
    }
}
