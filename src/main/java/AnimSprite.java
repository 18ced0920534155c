import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite over the tables GameCanvas.readAnimBlock fills from /anim.bin, one row per
 * animation id. A frame is a list of parts, each a SpriteFrames frame drawn at an offset with a
 * transform; a sequence is a list of steps, each a frame shown for a delay with an anchor shift.
 */
public final class AnimSprite {
    static short[][] modules;
    static short[][] frameOffsets;
    static short[][] frameData;
    static short[][] frameBoxes;
    static short[][] sequenceOffsets;
    static byte[][] sequenceFrames;
    static byte[][] sequenceDelays;
    static byte[][] sequenceShifts;

    int animId = -1;
    SpriteFrames sheet;
    boolean loop;
    int animation = -1;
    // Step index in the current sequence, counting from 0.
    int frame;
    // Set when the last step's time runs out; stays set until the next setAnimation.
    boolean finished = true;
    int tick;
    // The last step ran out on an earlier tick: a looping sprite starts over on the next one.
    boolean ended;
    int posX;
    int posY;
    int clipX = 0;
    int clipY = 0;
    int clipW = 240;
    int clipH = 320;
    // x, y, w, h on screen of the shown frame; w or h 0 means no box.
    int[] bodyBox = new int[4];
    int[] attackBox = new int[4];
    int[] attackBox2 = new int[4];

    public AnimSprite() {
    }

    public AnimSprite(int x, int y, int animId, int sequence, SpriteFrames sheet, boolean loop) {
        this.posX = x;
        this.posY = y;
        this.animId = animId;
        this.sheet = sheet;
        this.loop = loop;
        setAnimation(sequence);
    }

    public final void setAnimation(int sequence) {
        this.animation = sequence;
        this.frame = 0;
        this.tick = 0;
        this.ended = false;
        this.finished = stepCount() <= 0;
    }

    // The mirror comes with each draw; Player2 passes its facing here too.
    public final void setAnimation(int sequence, boolean mirror) {
        setAnimation(sequence);
    }

    // Steps of the current sequence, 0 when the id has no such sequence.
    private int stepCount() {
        if (this.animId < 0 || sequenceOffsets == null || this.animId >= sequenceOffsets.length) {
            return 0;
        }
        short[] offsets = sequenceOffsets[this.animId];
        if (offsets == null || this.animation < 0 || this.animation + 1 >= offsets.length) {
            return 0;
        }
        return offsets[this.animation + 1] - offsets[this.animation];
    }

    // Index into the step tables of the shown step; frame is clamped first, as callers write it.
    private int stepIndex(int steps) {
        this.frame = Math.max(0, Math.min(this.frame, steps - 1));
        return sequenceOffsets[this.animId][this.animation] + this.frame;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * One tick: a step shows for its delay in ticks (0 counts as 1). When the last step runs out
     * the frame stays on it and finished is set; a looping sprite starts over on the next tick.
     */
    public final void nextFrame() {
        int steps = stepCount();
        if (steps <= 0) {
            return;
        }
        int step = stepIndex(steps);
        if (this.ended) {
            if (this.loop) {
                this.ended = false;
                this.frame = 0;
                this.tick = 1;
            }
            return;
        }
        this.tick++;
        if (this.tick > Math.max(1, sequenceDelays[this.animId][step] & 0xff)) {
            this.tick = 1;
            if (this.frame + 1 < steps) {
                this.frame++;
            } else {
                this.finished = true;
                this.ended = true;
            }
        }
    }

    /**
     * Draws the shown step at the position plus the step's shift, and keeps its collision boxes.
     */
    public final void draw(Graphics g, boolean flipY, boolean mirror) {
        int steps = stepCount();
        if (steps <= 0) {
            clearBoxes();
            return;
        }
        int step = stepIndex(steps);
        int x = this.posX + (mirror ? -sequenceShifts[this.animId][step * 2] : sequenceShifts[this.animId][step * 2]);
        int y = this.posY + sequenceShifts[this.animId][step * 2 + 1];
        int f = sequenceFrames[this.animId][step] & 0xff;
        drawFrameFaded(g, x, y, f, mirror, 0);
        short[] boxes = this.animId < frameBoxes.length ? frameBoxes[this.animId] : null;
        if (boxes == null || boxes.length < f * 12 + 12) {
            clearBoxes();
            return;
        }
        int[][] out = {this.bodyBox, this.attackBox, this.attackBox2};
        for (int i = 0; i < 3; i++) {
            int b = f * 12 + i * 4;
            out[i][0] = mirror ? x - boxes[b] - boxes[b + 2] : x + boxes[b];
            out[i][1] = y + boxes[b + 1];
            out[i][2] = boxes[b + 2];
            out[i][3] = boxes[b + 3];
        }
    }

    private void clearBoxes() {
        for (int i = 0; i < 4; i++) {
            this.bodyBox[i] = 0;
            this.attackBox[i] = 0;
            this.attackBox2[i] = 0;
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int f) {
        drawFrameFaded(g, x, y, f, false, 0);
    }

    public final void drawFrameMirrored(Graphics g, int x, int y, int f, boolean mirror) {
        drawFrameFaded(g, x, y, f, mirror, 0);
    }

    /**
     * Draws every part of frame f of this animation id at (x, y), mirrored about x when asked;
     * level 0..7 is the sheet's fade effect.
     */
    public final void drawFrameFaded(Graphics g, int x, int y, int f, boolean mirror, int level) {
        if (this.sheet == null || this.sheet.currentFrame < 0 || this.animId < 0
                || frameOffsets == null || this.animId >= frameOffsets.length) {
            return;
        }
        short[] offsets = frameOffsets[this.animId];
        short[] parts = frameData[this.animId];
        if (offsets == null || parts == null || f < 0 || f + 1 >= offsets.length) {
            return;
        }
        g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
        for (int i = offsets[f]; i < offsets[f + 1]; i += 4) {
            int module = parts[i];
            int dx = parts[i + 1];
            int transform = parts[i + 3];
            if (module < 0 || module >= this.sheet.frameCount) {
                continue;
            }
            if (mirror) {
                this.sheet.setFrame(module);
                dx = -dx - (transform >= 4 ? this.sheet.curH : this.sheet.curW);
                transform = transform < 4 ? transform ^ 2 : transform ^ 1;
            }
            this.sheet.drawFrame(g, module, x + dx, y + parts[i + 2], transform, level);
        }
    }

    public final void setClip(int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
    }
}
