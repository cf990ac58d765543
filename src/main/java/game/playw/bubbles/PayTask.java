/*
 * Runs a pay point that raises a per-level progress byte to a fixed target by sending text
 * messages, and keeps that progress in a record store entry. beginPayment and payLevel ask for
 * confirmation through TextPanel; on a yes, finishPending calls advanceProgress, which repeats
 * sendOnce until the target is met or a send fails. Each sendOnce starts a thread wrapping this
 * object, so run sends with the smsPayload and smsNumber set just before, and the static
 * sendFailed flag carries the result back.
 */
package game.playw.bubbles;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import z.playw.j2me.graphics.TextLayout;

/**
 * 支付任务类：
 * 1. 记录各支付档位的进度并保存到存档；
 * 2. 用户确认后在独立线程中发送短信；
 * 3. 发送期间通过 TextPanel 显示等待面板。
 */
public final class PayTask extends Thread {
    /** 支付点 id。 */
    public int payPointId;
    /** 支付点关联的画布上下文。 */
    public BubbleCanvas context;

    /** 存档记录名。 */
    private String recordName;
    /** 每一档支付的目标进度值。 */
    private final byte[] targets = {6};
    /** 每一档已完成的进度值。 */
    private byte[] progress;
    /** 当前正在支付的档位，-1 表示没有待处理操作。 */
    private int pendingIndex = 0;
    /** SMS 发送序号，显示在等待面板中。 */
    private int smsSeq = 0;
    /** 待发送的 SMS 内容。 */
    private String smsPayload = null;
    /** SMS 接收号码。 */
    private String smsNumber = null;
    /** 随存档一起保存的整数值。 */
    private static int savedTotal = 0;

    /** 短信发送失败标志。 */
    private static boolean sendFailed = false;


    /**
     * Progress starts at zero; if no record can be read, or reading throws, these zeroed bytes are
     * written so a record exists next time.
     */
    PayTask(String record, BubbleCanvas context, int payPointId) {
        this.payPointId = payPointId;
        this.recordName = record;
        this.context = context;

        pendingIndex = 0;

        if (targets != null) {
            // 每档累计金额的完成进度，从 0 开始。
            progress = new byte[targets.length];

            try {
                if (!loadState()) {
                    saveState();
                }
            } catch (Exception e) {
                saveState();
            }
        }
    }

    /**
     * Gives true only for a valid index whose progress has met or passed its target; an index past
     * the end gives false.
     */
    public final boolean isLevelReached(int level) {
        if (level < targets.length) {
            if (progress[level] >= targets[level]) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    /**
     * Puts the current smsSeq as a single short between two glyph runs, then hands that text and
     * the running send thread to TextPanel.showWaiting; if the panel throws, progress is saved.
     */
    private void sendSmsAndWait(Thread thread) {

        // 提示内容中嵌入当前发送序号。
        short[] contentBuf = TextLayout.concatShorts(TextLayout.concatShorts(
                BubbleCanvas.glyphTable[80], new short[]{(short) smsSeq}
        ), BubbleCanvas.glyphTable[81]);

        try {
            TextPanel.showWaiting(null, null,
                    contentBuf, BubbleCanvas.glyphTable[77], BubbleCanvas.textRenderer, thread, context);
        } catch (Exception e) {
            saveState();
        }


    }

    private boolean finishPending() {
        // Numbering restarts at 1 each round, and sendOnce adds one after every successful send.
        smsSeq = 1;

         if (pendingIndex >= 0) {
            // 逐次发送短信，把进度累加到当前档位上。
            advanceProgress(pendingIndex);
        }
        // With -1, a later call without a new level sends nothing.
        pendingIndex = -1;
        return true;
    }

    /**
     * Asks again before each round until the target is reached, so a round cut short by a failed
     * send can be retried; a no returns false at once.
     */
    private boolean payLevel(int level) {
        // 直到档位达成为止反复请求支付。
        while (!isLevelReached(level)) {

            // 弹出支付确认面板，用户选择“是”才继续。
            int selection = TextPanel.showPanel(1, payPointId, null, null,
                    BubbleCanvas.glyphTable[79], BubbleCanvas.glyphTable[77],
                    BubbleCanvas.textRenderer, context, 3);

            if (selection == 1) {
                // 记录即将处理的档位并重置失败标志。
                pendingIndex = level;
                sendFailed = false;
                finishPending();
            } else {
                // 用户点击“否”，放弃支付。
                return false;
            }
        }
        // 支付完成后展示提示。
        TextPanel.showPanel(1, payPointId, null, null,
                BubbleCanvas.glyphTable[78], BubbleCanvas.glyphTable[77],
                BubbleCanvas.textRenderer, context, 1);
        return true;
    }

    /**
     * The first yes runs a full round immediately; payLevel then prompts again only if the level
     * is still short, otherwise it goes straight to the completion panel.
     */
    public final boolean beginPayment(int level) {
        // 弹出支付确认面板，用户选择“是”才继续。
        int selection = TextPanel.showPanel(1, payPointId, null, null,
                BubbleCanvas.glyphTable[82], BubbleCanvas.glyphTable[77],
                BubbleCanvas.textRenderer, context, 3);

        if (selection == 1) {
            // 记录即将处理的档位。
            pendingIndex = level;
            finishPending();
            return payLevel(level);
        }
        return false;

    }

    private void advanceProgress(int level) {
        if (level >= targets.length) {
            System.out.println("paypoint not find");
            return;
        }
        // With the target of 6 and steps of 2, a level starting at 0 needs three successful sends:
        // 0 to 2 to 4 to 6.
        while (targets[level] > progress[level]) {

            if (sendOnce()) {
                progress[level] += 2;
            } else {
                // A failed send ends the round but saves the progress earned so far.
                saveState();
                return;
            }

        }
        saveState();
        return;
    }

    private boolean sendOnce() {
        // 执行一次短信发送，发送期间显示等待面板。

        smsPayload = null;
        smsPayload = "YOUR_SMS_CODE";
        smsNumber = null;
        smsNumber = "106691606";

        // This thread's target is this object, so run reads the fields set just above.
        Thread sendThread = new Thread(this);

        sendThread.start();

        sendSmsAndWait(sendThread);
        // sendFailed is written on the send thread, so this reflects the attempt only once that
        // thread has finished; resetting it keeps the next send clean.
        if (sendFailed) {
            sendFailed = false;
            return false;
        }
        smsSeq++;
        return true;
    }

    /**
     * Sets sendFailed on any exception while opening or sending; closing is in its own try so a
     * close error cannot mark the send as failed.
     */
    private static void sendSms(String smsPayload, String smsNumber) {
        String smsAddress = "sms://" + smsNumber;
        MessageConnection sms = null;
        TextMessage textSms;

        try {
            sms = (MessageConnection) Connector.open(smsAddress);
            textSms = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
            textSms.setPayloadText(smsPayload);
            sms.send(textSms);
        } catch (Exception ex) {
            sendFailed = true;
        }
        try {
            if (sms != null) {
                sms.close();
            }
        } catch (Exception ignored) {
        }
        System.gc();
    }

    private void saveState() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // One byte per level, then a four-byte int, so the single level here gives a five-byte
            // record; loadState reads in this same order.
            for (int i = 0; i < progress.length; i++) {
                dos.writeByte(progress[i]);
            }
            dos.writeInt(savedTotal);
            Mid.saveRecord(this.recordName, bos);
            dos.close();
            bos.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no record exists or it is too short; a successful read is written
     * straight back.
     */
    private boolean loadState() {
        DataInputStream dis = Mid.openRecord(this.recordName);

        if (dis == null) {
            return false;
        }
        try {
            for (int i = 0; i < progress.length; i++) {
                progress[i] = dis.readByte();
            }
            savedTotal = dis.readInt();
            saveState();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final void run() {
        sendSms(smsPayload, smsNumber);
    }
}
