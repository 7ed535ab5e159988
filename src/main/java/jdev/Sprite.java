/*
 * Each instance is one actor on the board, from the player-controlled hero (kind 0) to enemies,
 * pushable blocks, moving platforms, pickups and frameless triggers, and behaviour is picked by
 * switching on kind and on the phase in state[10]. Positions and velocities are kept in sixteenths
 * of a pixel in position[], while byte slots in state[] hold cell coordinates, animation counters,
 * links to other sprites by id, health and timers. update and paintBody do nothing while frames is
 * null, so spawn must give a sprite its frames before it acts, and frameless triggers react only
 * through collideWith. A tick runs update, which moves through probeMove and moveTo; these keep
 * grid layer 2 and the platform links in state[12] and state[13] in step, and collideWith and
 * resolveHit apply contact and damage. Phase changes made through setState also choose the frame
 * row and rebuild hitBox, whereas direct writes to state[10] keep the current row.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * x and y sit at [0] and [1], in sixteenths of a pixel. [2] is a per-kind extra: the hero's
     * run-up counter, the floor y below kinds 5 and 10, kind 13's homing tick count, the spin
     * speed while rolling. [3] and [4] are the velocity, which kinds 5, 10 and 11 reuse as a
     * countdown and kind 12 uses for its reach in pixels. [5] is the rolling phase, 0 to 1023.
     */
    protected short[] position;
    /**
     * Distance in sixteenths between position[1] and the floor the sprite rests on, since landing
     * code sets y = floor - footOffset. It comes from descriptor bits 24-31 shifted left by 4, so
     * a byte of 10 gives 160 (10 pixels).
     */
    private short footOffset;
    /**
     * Box edges left, top, right, bottom as offsets from position, in sixteenths; +y points down,
     * the way gravity adds to vy. setState rebuilds it from the first frame of the new row and
     * damageNearby from the current frame, each shifting pixel bounds left by 4.
     */
    protected short[] hitBox;
    /**
     * Sign per direction index: 0 and 1 step x by +1 and -1 (facing 0 means toward larger x, as
     * the aiming code sets it); 2 and 3 give -1 and +1 and are applied to y by nudge and by kind
     * 20's vertical shot.
     */
    static final byte[] DIR_SIGN = {1, -1, -1, 1};
    /**
     * Byte slots: [0],[1] current cell; [2],[3] respawn cell; [4] per-phase counter; [5] ticks
     * spent on the current frame; [6] frame index; [7] frame row; [8] payload, an index into
     * world.extraInts or texts; [9] direction for DIR_SIGN; [10] phase, -1 meaning inactive; [11]
     * id of a linked sprite (pushed block, carrier, lift); [12] id of the platform stood on; [13]
     * id of the sprite standing on this one; [14] health 0-100; [15] blink countdown; [16] effect
     * countdown read as unsigned.
     */
    protected byte[] state;
    /**
     * Behaviour selector from descriptor bits 4-9, so 0 to 63; kind 0 is the hero, the only kind
     * given the life bar, the camera follow in moveTo and command handling.
     */
    private byte kind;
    /**
     * Units moved per tick, in sixteenths: descriptor bits 10-15 shifted left by 4, so a field of
     * 2 gives 32 (2 pixels). The walker code also reads speed>>4 as a charge multiplier.
     */
    private byte speed;
    /**
     * Ticks each animation frame lasts, from descriptor bits 0-3; advanceFrame steps when
     * state[5]+1 reaches it, so 0 and 1 both mean every tick.
     */
    private byte frameTicks;
    /**
     * Index of this sprite in world.sprites, where linkPlatform looks other sprites up by id; grid
     * layer 2 stores id+1 so that 0 can mean an empty cell.
     */
    protected byte id;
    private GameBoard world;
    /**
     * Result of the last updateInView; paintBody and paintScore draw nothing while it is false,
     * and several updates mark the screen dirty only when it is true.
     */
    protected boolean inView;
    /**
     * Frame rows indexed by state[7], each holding one drawable group per frame. The hero keeps
     * three special rows at the end: length-3 is the overlay drawn by paint, length-2 the effect
     * drawn while state[16] runs, length-1 the extra shown while showExtra is set.
     */
    private int[][] frames;
    /**
     * Set when a kind 13 sprite in phase 6 reaches the hero in probeMove; cleared on respawn and
     * when a kind 14 sprite is killed. While set, paintBody also draws the hero's last frame row.
     */
    protected boolean showExtra = false;
    /**
     * When false, advanceFrame stops changing frames and only counts state[4] down; the kind 1
     * shooter turns it off to hold its last frame, and only spawn turns it back on.
     */
    private boolean animating = true;
    /**
     * lives[0] is the count drawn on the life bar, lowered on each death and raised by kind 24
     * pickups, which clamp it to lives[2].
     */
    protected byte[] lives = {3, 3, 9};
    /**
     * Direction of kind 23's back-and-forth animation: true steps frames forward, false backward;
     * advanceFrame flips it at either end.
     */
    private boolean reverse = true;
    /**
     * True while the hero is held by a kind 23 sprite whose id is in state[11]. probeMove then
     * computes contact without moving, applyCommand accepts only the action keys, and paint draws
     * the overlay row.
     */
    protected boolean carrying = false;
    /**
     * Set by paint when it draws the overlay row instead of the body and cleared when paintBody
     * draws the hero; collideWith gives a hidden hero no touch effects.
     */
    protected boolean hidden = false;

    /**
     * Creates an inactive sprite: phase -1, health 100, frame row 0, a 6-slot position and a
     * 4-slot hitBox. kind and frames stay unset until spawn.
     */
    public Sprite(GameBoard world, byte id) {
        this.world = world;
        this.id = id;
        this.position = new short[6];
        this.state = new byte[17];
        this.state[7] = (byte) 0;
        this.state[14] = (byte) 100;
        this.state[10] = (byte) -1;
        this.hitBox = new short[4];
    }

    /**
     * Out of play means phase -1 or lower, phase 17, or a score-showing kind in phase 2 (its score
     * popup); every other phase counts as in play, so phase 0 or 14 gives false. resolveHit
     * ignores such sprites and probeMove is not stopped by them.
     */
    final boolean isOutOfPlay() {
        if (showsScore() && this.state[10] == (byte) 2) {
            return true;
        }
        if (this.state[10] > (byte) -1 && this.state[10] != (byte) 17) {
            return false;
        }
        return true;
    }

    /**
     * Phase 14 is rolling; probeMove, getFootY and paintBody switch to the rolling searches and
     * rules while this is true.
     */
    final boolean isRolling() {
        if (this.state[10] == (byte) 14) {
            return true;
        }
        return false;
    }

    /**
     * Moves to a new direction and phase and restarts the frame tick count. With frames present it
     * also picks the frame row for the kind and rebuilds hitBox from that row's first frame, so a
     * caller that writes state[10] directly keeps the old row and box.
     */
    final void setState(int dir, int phase) {
        // A hero at zero health ignores every phase except 17, so nothing can replace dying; the
        // respawn code restores health before calling setState.
        if (this.kind == (byte) 0 && this.state[14] <= (byte) 0 && phase != 17) {
            return;
        }
        this.state[9] = (byte) dir;
        this.state[10] = (byte) phase;
        this.state[5] = (byte) 0;
        // A negative phase only records direction and phase; the frame row and box stay as they
        // were.
        if (phase <= -1) {
            return;
        }
        // Frameless triggers also stop here, keeping the box spawn built from the cell size.
        if (this.frames != null) {
            this.world.dirtyFlags |= 1;
            // Kind 23 keeps its frame index across phase changes, so the swing position survives
            // into the release angle applyCommand computes.
            if (this.kind != (byte) 23) {
                this.state[6] = (byte) 0;
            }
            this.state[7] = (byte) 0;
            switch (this.kind) {
                case (byte) 0:
                    // Two rows per phase, one per facing: row = dir + phase*2, so running (phase
                    // 2) facing 1 uses row 5.
                    this.state[7] = (byte) (dir + (phase << 1));
                    if (phase == 17) {
                        // Dying also releases the platform, which clears the platform's rider
                        // slot.
                        linkPlatform(null);
                        break;
                    } else if (phase == 14) {
                        GameScreen.playSound(this, 12, 1, true);
                        break;
                    }
                    break;
                case (byte) 1:
                case (byte) 2:
                case (byte) 14:
                case (byte) 15:
                case (byte) 16:
                    this.state[7] = (byte) (dir + (phase << 1));
                    break;
                case (byte) 5:
                case (byte) 8:
                case (byte) 10:
                case (byte) 11:
                case (byte) 13:
                case (byte) 22:
                case (byte) 23:
                    // Kinds 13 and 22 clear position[2] on each phase change; kind 13 counts its
                    // homing ticks there in phase 3.
                    if (this.kind == (byte) 13 || this.kind == (byte) 22) {
                        this.position[2] = (short) 0;
                    }
                    // These kinds use one row per phase whatever the direction, and state[4]
                    // restarts at 0 as the new phase's counter.
                    this.state[7] = (byte) phase;
                    this.state[4] = (byte) 0;
                    break;
                case (byte) 9:
                    // Kind 9 has two special rows: phase 0 uses row 1 and phase 6 row 2, while
                    // other phases stay on row 0.
                    switch (phase) {
                        case (byte) 0:
                            this.state[4] = (byte) 0;
                            this.state[7] = (byte) 1;
                            break;
                        case (byte) 6:
                            this.state[7] = (byte) 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case (byte) 20:
                    // Four rows per phase so kind 20 can face directions 0-3: dir 2 in phase 1
                    // gives row 6.
                    this.state[7] = (byte) (dir + (phase << 2));
                    break;
                case (byte) 21:
                    // Kind 21 picks its row from the direction only; probeMove's springboard code
                    // passes 2 for a straight-up launch.
                    this.state[7] = (byte) dir;
                    break;
                default:
                    break;
            }
            // Pixel bounds of the row's first frame, relative to the origin (0,0).
            this.world.engine.computeGroupBounds(0, 0, this.frames[this.state[7]][0], this.hitBox, -1);
            if (this.kind == (byte) 4 || this.kind == (byte) 6) {
                // Kinds 4 and 6 move the top edge 4 pixels down before scaling.
                this.hitBox[1] = (short) (this.hitBox[1] + 4);
            }
            // Scale the pixel box to sixteenths to match position; an edge of -10 pixels becomes
            // -160.
            for (int i = 0; i < this.hitBox.length; i++) {
                this.hitBox[i] = (short) (this.hitBox[i] << 4);
            }
            return;
        }
    }

    /**
     * Rounds sixteenths to the nearest pixel: 23 becomes 1 and 24 becomes 2.
     */
    static int toPixel(int pps) {
        return pps + 8 >> 4;
    }

    /**
     * Marks the sprite's cell in grid layer 2 for kinds 1-6, 14 and 15, skipping kind 3 and
     * inactive sprites; moveTo keeps the same mark current for the kinds it covers.
     */
    final void markTile() {
        if (this.state[10] == (byte) -1) {
            return;
        }
        if (this.kind == (byte) 3) {
            return;
        }
        if ((this.kind >= (byte) 1 && this.kind <= (byte) 6) || this.kind == (byte) 14 || this.kind == (byte) 15) {
            // id+1 keeps 0 free for an empty cell; readers undo it with spriteAt(value - 1).
            this.world.setCellBits(this.state[0], this.state[1], 2, this.id + 1);
        }
    }

    /**
     * Places or reloads a sprite. When restore is false, it resets the cell, respawn cell,
     * position, health and links. When restore is true, only the descriptor and frames are reloaded
     * and the stored state is kept. A null bodyFrames makes a frameless trigger that starts active
     * (phase 0), with a box built from the cell size. A sprite with frames starts inactive (phase
     * -1) until setState is called.
     */
    final void spawn(int tileX, int tileY, int[][] bodyFrames, int descriptor, int payload, boolean restore) {
        // Reset on every spawn, restores included, because the kind 1 shooter turns it off to hold
        // a frame.
        this.animating = true;
        // A fresh placement makes the spawn cell both the current and the respawn cell.
        if (!restore) {
            this.state[15] = (byte) 0;
            this.state[2] = (byte) tileX;
            this.state[0] = (byte) tileX;
            this.state[3] = (byte) tileY;
            this.state[1] = (byte) tileY;
            this.state[16] = (byte) 0;
            this.inView = false;
            // Converts the spawn cell into position through world.tileToPixel.
            this.world.tileToPixel(this.state[2], this.state[3], this.position, true);
            this.state[7] = (byte) 0;
            if (bodyFrames == null) {
                this.state[10] = (byte) 0;
                // The box spans half a cell each way: cell sizes of 24 and 32 give -12..12 by
                // -16..16.
                this.hitBox[0] = (short) (-(this.world.tileInfo[6] >> 1));
                this.hitBox[1] = (short) (-(this.world.tileInfo[8] >> 1));
                this.hitBox[2] = (short) (-this.hitBox[0]);
                this.hitBox[3] = (short) (-this.hitBox[1]);
            } else {
                this.state[10] = (byte) -1;
            }
            this.position[2] = (short) 0;
            // No linked sprite, platform or rider yet.
            this.state[11] = (byte) -1;
            this.state[12] = (byte) -1;
            this.state[13] = (byte) -1;
            this.state[5] = (byte) 0;
            this.state[14] = (byte) 100;
            // The payload indexes world.extraInts and texts for triggers, routes and switches;
            // negative means none.
            this.state[8] = (byte) payload;
        }
        if (bodyFrames != null) {
            // descriptor: frame ticks in bits 0-3, kind in bits 4-9, speed in bits 10-15, foot offset in bits 24-31
            this.kind = (byte) ((descriptor >> 4) & 63);
            this.speed = (byte) (((descriptor >> 10) & 63) << 4);
            this.footOffset = (short) ((descriptor >>> 24) << 4);
            this.frameTicks = (byte) (descriptor & 15);
            this.frames = bodyFrames;
            // Only kinds 5, 10, 11 and 12 get extra setup and a starting velocity; every other
            // kind returns here.
            switch (this.kind) {
                case (byte) 5:
                    // Kind 5 stores the floor y below its cell in position[2], the far end of the
                    // column paintBody draws and update tests.
                    this.position[2] = (short) this.world.findFloor(this.state[0], this.state[1], this.position[0], 0, this.position[1], false, 0);
                    break;
                case (byte) 10:
                    this.position[2] = (short) this.world.findFloor(this.state[0], this.state[1], this.position[0], 0, this.position[1], false, 0);
                    // Kind 10 also records its floor and starts its countdown at (28*column)%56,
                    // so neighbouring columns run out of step: column 3 starts at 28, column 4 at
                    // 0.
                    setVelocity((28 * this.state[0]) % 56, this.position[4]);
                    return;
                case (byte) 11:
                    break;
                case (byte) 12:
                    // Kind 12 measures the drop to the floor and keeps it in position[4] as pixels
                    // plus one: a 320-unit drop gives (328>>4)+1 = 21.
                    int range = this.world.findFloor(this.state[0], this.state[1], this.position[0], 0, this.position[1], false, 0) - this.position[1];
                    setVelocity(this.position[3], ((8 + range) >> 4) + 1);
                    return;
                default:
                    return;
            }
            // Kinds 5 and 11 start their countdown at (12*column)%48, so column 5 starts at 12.
            setVelocity((12 * this.state[0]) % 48, this.position[4]);
        }
    }

    /**
     * Recomputes whether the box overlaps clipRect, given in screen pixels, and returns true only
     * when visibility changed.
     */
    final boolean updateInView(short[] clipRect) {
        boolean visible;
        boolean z = false;
        // Sprites with frames are tested only while active; a frameless trigger is tested in any
        // phase.
        if (this.state[10] > (byte) -1 || this.frames == null) {
            // Screen position in sixteenths: viewport[6] and [7] are pixel offsets, shifted to
            // match.
            int px1 = (this.world.viewport[6] << 4) + this.position[0];
            int py1 = this.position[1] + (this.world.viewport[7] << 4);
            int py2 = py1 + this.hitBox[1];
            int py3 = py1 + this.hitBox[3];
            switch (this.kind) {
                case (byte) 5:
                case (byte) 10:
                    // Kinds 5 and 10 stretch the box down to their stored floor, so the column
                    // stays visible while its top is off screen.
                    py3 = (this.world.viewport[7] << 4) + this.position[2];
                    break;
                case (byte) 12:
                    // Kind 12 stretches down by its reach in position[4], which is in pixels and
                    // so is added before the shift.
                    py3 = ((this.position[4] + this.world.viewport[7]) << 4) + this.position[1];
                    break;
                default:
                    break;
            }
            // Each edge is rounded to pixels and compared strictly: visible only if left <
            // clip[2], top < clip[3], right > clip[0] and bottom > clip[1].
            if (((px1 + this.hitBox[0]) + 8 >> 4 < clipRect[2] && (py2 + 8) >> 4 < clipRect[3]) && ((px1 + this.hitBox[2]) + 8 >> 4 > clipRect[0] && (py3 + 8) >> 4 > clipRect[1])) {
                z = true;
            }
            visible = z;
        } else {
            visible = false;
        }
        if (this.inView == visible) {
            return false;
        }
        // Bit 4 of dirtyFlags records a visibility change, separate from bit 1 that the animation
        // code sets.
        this.world.dirtyFlags |= 4;
        this.inView = visible;
        return true;
    }

    /**
     * What is drawn depends on the grid cell under the sprite, after the -1 shift. In cells 12-21,
     * or while carrying, the body is replaced by the overlay row (third from last) and hidden is
     * set, so collideWith ignores the hero. Cells 0-10 and above 29 draw nothing. Empty cells,
     * cell 11 and cells 22-29 draw the body.
     */
    final void paint(Graphics g, short[] clip) {
        // Nothing is drawn while y is negative.
        if (this.position[1] < (short) 0) {
            return;
        }
        // Empty cells read 0, so after the -1 shift they become -1 and fall through to paintBody.
        int cellBits = this.world.getCellBits(this.state[0], this.state[1], 0) - 1;
        if (cellBits != 11 && (this.carrying || (cellBits >= 0 && (cellBits < 22 || cellBits > 29)))) {
            if ((cellBits >= 12 && cellBits <= 21) || this.carrying) {
                this.hidden = true;
                int x = ((this.position[0] + 8) >> 4) + this.world.viewport[6];
                int y = ((this.position[1] + 8) >> 4) + this.world.viewport[7];
                // state[4] modulo the row length picks the overlay frame; updateRoll cycles
                // state[4] from 0 to 99 while the hero rolls.
                int[] overlay = this.frames[this.frames.length - 3];
                int frame = this.state[4] % overlay.length;
                this.world.engine.drawSpriteGroup(g, overlay, x, y, frame, -1, clip);
                return;
            }
            return;
        }
        // Passing flicker false means kind 4 is never drawn through this path.
        paintBody(g, clip, false);
    }

    /**
     * Draws the rising popup for sprites being scored or collected: score kinds in phase 2 and
     * pickups in phase 1, with state[4] as the rise in pixels.
     */
    final void paintScore(Graphics g, short[] clip) {
        if (!this.inView || this.frames == null || this.state[10] <= (byte) -1) {
            return;
        }
        int x = ((this.position[0] + 8) >> 4) + this.world.viewport[6];
        int y = ((this.position[1] + 8) >> 4) + this.world.viewport[7];
        switch (this.kind) {
            case (byte) 1:
            case (byte) 2:
            case (byte) 14:
            case (byte) 15:
            case (byte) 16:
            case (byte) 20:
                // The amount matches what resolveHit adds to stats[4], (20-kind)*5, so kind 2
                // shows +90.
                if (this.state[10] == (byte) 2) {
                    // Text starts 9 pixels left of the sprite and rises one pixel per step of
                    // state[4].
                    this.world.engine.drawNumber(g, x - 9, y - this.state[4], new StringBuffer("+").append((20 - this.kind) * 5).toString(), false, clip);
                    return;
                }
                return;
            case (byte) 7:
                if (this.state[10] == (byte) 1) {
                    // Matches the 10 points collideWith adds for kind 7.
                    this.world.engine.drawNumber(g, x - 9, y - this.state[4], "+10", false, clip);
                    return;
                }
                return;
            case (byte) 24:
            case (byte) 25:
                if (this.state[10] == (byte) 1) {
                    // Kinds 24 and 25 lift their own current frame instead of text.
                    this.world.engine.drawSpriteGroup(g, this.frames[this.state[7]], x, y - this.state[4], this.state[6], -1, clip);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the hero's status panel: an icon chosen by stats[0], ten health segments between two
     * caps, and the lives count; other kinds return at once.
     */
    public final void paintLifeBar(Graphics g, short[] clip) {
        int i;
        if (this.kind != (byte) 0) {
            return;
        }
        // Layout in pixels: [0] x of the bar, [1] panel height, [2] x of the lives row before its
        // 2-pixel margin.
        byte[] barYs = {20, 24, 28};
        int y = 0;
        int heroY = ((this.position[1] + 8) >> 4) + this.world.viewport[7];
        // the bar moves to the bottom of the screen while the hero is in the upper half
        if (heroY < GameScreen.screenHeight / 2) {
            // At a screen height of 320 the panel is drawn at y 296.
            y = GameScreen.screenHeight - barYs[1];
        }
        // stats[0] modulo 10 picks the icon frame, and values outside 5-7 fall back to 5: 16 gives
        // 6, 23 gives 5.
        int heroColor = this.world.stats[0] % 10;
        if (heroColor < 5 || heroColor > 7) {
            heroColor = 5;
        }
        this.world.engine.drawFrame(g, this.world.engine.uiSprites, 0, y, heroColor, -1);
        int x = 0 + barYs[0];
        byte[] hpBarSize = {7, 7, 2};
        // Bar baseline sits at the panel bottom, y + 24 - 7 = y + 17.
        int by = y + (barYs[1] - hpBarSize[1]);
        this.world.engine.drawFrame(g, this.world.engine.uiSprites, x, by, 4, 0);
        int bx = x + hpBarSize[0];
        int seg = 0;
        while (seg < 10) {
            // Segment n is lit (frame 3) once health reaches (n+1)*10: health 45 lights segments
            // 0-3, and segment 4 needs 50.
            if (this.state[14] < (seg + 1) * 100 / 10) {
                i = 2;
            } else {
                i = 3;
            }
            this.world.engine.drawFrame(g, this.world.engine.uiSprites, bx, by, 4, i);
            // Segments advance 2 pixels each, so the ten span 20 pixels before the end cap.
            bx += hpBarSize[2];
            seg++;
        }
        this.world.engine.drawFrame(g, this.world.engine.uiSprites, bx, by, 4, 1);
        byte[] livesIconSize = {13, 7};
        // The lives icon sits at x 30, 9 pixels above the bar, with the count 15 pixels to its
        // right.
        int lx = (0 + barYs[2]) + 2;
        int ly = by - (livesIconSize[1] + 2);
        this.world.engine.drawFrame(g, this.world.engine.uiSprites, lx, ly, 4, 4);
        this.world.engine.drawNumber(g, lx + (livesIconSize[0] + 2), ly, String.valueOf(this.lives[0]), false, clip);
    }

    /**
     * Draws the current frame of the current row at the rounded screen position after
     * kind-specific extras; flicker is the only way kind 4 gets drawn.
     */
    final void paintBody(Graphics g, short[] clip, boolean flicker) {
        int cellBits;
        if (!this.inView || this.frames == null || this.state[10] <= (byte) -1) {
            return;
        }
        // A rolling sprite in cell 14 or 17-21 is skipped; paint draws the overlay there itself,
        // so this matters when paintBody is called directly.
        if (isRolling() && ((cellBits = this.world.getCellBits(this.state[0], this.state[1], 0) - 1) == 14 || (cellBits >= 17 && cellBits <= 21))) {
            return;
        }
        int x = ((this.position[0] + 8) >> 4) + this.world.viewport[6];
        int y = ((this.position[1] + 8) >> 4) + this.world.viewport[7];
        switch (this.kind) {
            case (byte) 0:
                this.hidden = false;
                // While the effect countdown state[16] runs and the hero is not dying, the effect
                // row replaces the extra row, its frame being the countdown modulo the row length.
                if ((this.state[16] & 255) > 0 && this.state[10] != 17) {
                    int[] effect = this.frames[this.frames.length - 2];
                    int frame = (this.state[16] & 255) % effect.length;
                    // In phases 8, 9 and 16 the effect is centred on the body's current frame box,
                    // 2 pixels low, instead of on position.
                    if (this.state[10] != 9 && this.state[10] != 16 && this.state[10] != 8) {
                        this.world.engine.drawSpriteGroup(g, effect, x, y, frame, -1, clip);
                        break;
                    }
                    short[] hb = new short[4];
                    // Bounds are taken at the screen position, so hb is already in pixels.
                    this.world.engine.computeGroupBounds(x, y, this.frames[this.state[7]][this.state[6]], hb, -1);
                    int x2 = (hb[0] + hb[2]) / 2;
                    int y2 = ((hb[1] + hb[3]) / 2) + 2;
                    this.world.engine.drawSpriteGroup(g, effect, x2, y2, frame, -1, clip);
                    break;
                }
                // The extra row's frame follows stats[0], not the sprite's own animation.
                if (this.state[10] != 17 && this.showExtra) {
                    int[] extra = this.frames[this.frames.length - 1];
                    this.world.engine.drawSpriteGroup(g, extra, x, y, this.world.stats[0] % extra.length, -1, clip);
                }
                break;
            case (byte) 1:
            case (byte) 2:
            case (byte) 14:
            case (byte) 15:
            case (byte) 16:
            case (byte) 20:
                // Score kinds in phase 2 show only the popup from paintScore.
                if (this.state[10] == 2) {
                    return;
                }
                break;
            case (byte) 4:
                // Kind 4 is drawn only on calls with flicker set.
                if (!flicker) {
                    return;
                }
                break;
            case (byte) 5:
                // Kind 5 draws five vertical lines, 4 pixels apart from -8 to +8, down to its
                // floor while its timer is below 9, the window in which update lifts a rolling
                // hero.
                if (this.position[3] < 9) {
                    int bottomY2 = ((this.position[2] + 8) >> 4) + this.world.viewport[7];
                    g.setColor(6553480);
                    for (int d = -8; d <= 8; d += 4) {
                        g.drawLine(x + d, y, x + d, bottomY2);
                    }
                    break;
                }
                break;
            case (byte) 7:
            case (byte) 24:
            case (byte) 25:
                if (this.state[10] == (byte) 1) {
                    return;
                }
                break;
            case (byte) 10:
                // Kind 10 draws a three-line column down to its floor while its timer is below 18,
                // the window in which update hits the hero.
                if (this.position[3] < 18) {
                    g.setColor(16777215);
                    int bottomY4 = ((this.position[2] + 8) >> 4) + this.world.viewport[7];
                    g.drawLine(x, y, x, bottomY4);
                    g.setColor(21689);
                    g.drawLine(x - 1, y, x - 1, bottomY4);
                    g.drawLine(x + 1, y, x + 1, bottomY4);
                    break;
                }
                break;
            default:
                break;
        }
        // blink while invulnerable
        if (this.state[15] <= (byte) 0 || this.state[15] % 3 != 1) {
            this.world.engine.drawSpriteGroup(g, this.frames[this.state[7]], x, y, this.state[6], -1, clip);
        }
    }

    /**
     * Reads the fields in the order save writes them, so the two methods must change together.
     */
    final void load(DataInputStream in) throws IOException {
        this.position = (short[]) GameScreen.readArray(in, 0, 2);
        this.hitBox = (short[]) GameScreen.readArray(in, 0, 2);
        in.read(this.state);
        this.id = in.readByte();
        // Only a sprite with id Byte.MAX_VALUE (127) carries the extra block of lives, showExtra
        // and carrying.
        if (this.id == Byte.MAX_VALUE) {
            this.lives = (byte[]) GameScreen.readArray(in, 0, 3);
            this.showExtra = in.readBoolean();
            this.carrying = in.readBoolean();
        }
    }

    /**
     * Writes position, hitBox, the 17 state bytes and id; kind, speed, footOffset, frameTicks and
     * frames are not stored, and spawn with restore true reloads them without touching the stored
     * state.
     */
    final void save(DataOutputStream out) throws IOException {
        GameScreen.writeArray(out, this.position, 2);
        GameScreen.writeArray(out, this.hitBox, 2);
        out.write(this.state);
        out.writeByte(this.id);
        if (this.id == Byte.MAX_VALUE) {
            GameScreen.writeArray(out, this.lives, 3);
            out.writeBoolean(this.showExtra);
            out.writeBoolean(this.carrying);
        }
    }

    /**
     * Adds half the hit power to the velocity away from the hitter: direction 0 lowers vx, 1
     * raises it, 2 lowers vy, 3 raises it. Power 200 shifts the velocity by 100.
     */
    private void nudge(int dir, int hitPower) {
        int push = hitPower >> 1;
        switch (dir) {
            case 0:
                setVelocity(this.position[3] - push, this.position[4]);
                return;
            case 1:
                setVelocity(this.position[3] + push, this.position[4]);
                return;
            case 2:
                setVelocity(this.position[3], this.position[4] - push);
                break;
            case 3:
                setVelocity(this.position[3], this.position[4] + push);
                return;
            default:
                break;
        }
    }

    /**
     * Applies a hit of power from hitter and returns a code that updateRoll acts on. 0:
     * unaffected (immune kinds, kind 23 when the hitter is not carrying, or a sprite that no
     * longer blocks). -1: kind 22 or 23 refuses the hitter. 1: the hit only pushes (a rolling hero
     * at power 500 or less, or any hit on kind 4). 2: health was taken.
     */
    private int resolveHit(int power, Sprite hitter) {
        int dir;
        // Kinds 5-13, 21, 24 and 25 and anything out of play are immune.
        if ((this.kind >= 5 && this.kind < 14) || this.kind == 21 || this.kind == 24 || this.kind == 25 || isOutOfPlay()) {
            return 0;
        }
        // Kind 22 answers -1 to anything but a hero that is not rolling.
        if (this.kind == 22 && (hitter.kind != 0 || hitter.state[10] == 14)) {
            return -1;
        }
        // Kind 23 answers -1 to a carried hero and ignores everyone else.
        if (this.kind == 23) {
            if (hitter.carrying) {
                return -1;
            }
            return 0;
        }
        // Direction comes from the larger axis of the offset to the hitter, ties going to the
        // vertical case: dx 40, dy -40 gives direction 3.
        int dx = hitter.position[0] - this.position[0];
        int dy = hitter.position[1] - this.position[1];
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                dir = 0;
            } else {
                dir = 1;
            }
        } else if (dy > 0) {
            dir = 2;
        } else {
            dir = 3;
        }
        switch (this.kind) {
            case (byte) 0:
                // A rolling hero hit with power 500 or less is only knocked back.
                if (isRolling() && power <= 500) {
                    nudge(dir, power);
                    return 1;
                }
                break;
            case (byte) 4:
                // Kind 4 reacts only to side hits: it starts sliding (phase 2) unless already
                // sliding or falling (phase 5), and its facing follows the resulting vx.
                if (dir < 2) {
                    if (this.state[10] != 2 && this.state[10] != 5) {
                        setState(dir, 2);
                    }
                    nudge(dir, power);
                    this.state[9] = (byte) (this.position[3] > 0 ? 0 : 1);
                }
                return 1;
            default:
                break;
        }
        // Damage is capped at the remaining health so it stops at exactly 0: health 30 hit with 50
        // ends at 0.
        if (power > this.state[14]) {
            power = this.state[14];
        }
        this.state[14] = (byte) (this.state[14] - power);
        if (this.state[14] <= (byte) 0) {
            // The hero starts dying through phase 17, the one phase setState still accepts at zero
            // health.
            if (this.kind == (byte) 0) {
                GameScreen.playSound(this, 9, 1, true);
                setState(this.state[9], 17);
            } else {
                GameScreen.playSound(this, 8, 1, true);
                // Other kinds clear their grid layer 2 mark and leave an effect where they stood.
                this.world.setCellBits(this.state[0], this.state[1], 2, 0);
                this.world.spawnEffect(this.position[0], this.position[1], 1, 0, 0);
                if (showsScore()) {
                    this.state[10] = (byte) 2;
                    this.state[4] = (byte) 0;
                    // Score kinds add (20-kind)*5 points, so kind 15 adds 25, and start their
                    // popup from state[4] 0.
                    this.world.stats[4] += (20 - this.kind) * 5;
                    if (this.kind == 14) {
                        this.world.hero.showExtra = false;
                    }
                } else {
                    // Non-scoring kinds go inactive with state[4] at 8.
                    this.state[10] = (byte) -1;
                    this.state[4] = (byte) 8;
                }
            }
        } else if (this.state[15] <= (byte) 0) {
            this.state[15] = (byte) 8;
        }
        return 2;
    }

    /**
     * Kinds 1, 2, 14, 15, 16 and 20 award points and show a popup when killed.
     */
    private boolean showsScore() {
        if (this.kind != 1 && this.kind != 2 && this.kind != 14 && this.kind != 15 && this.kind != 16 && this.kind != 20) {
            return false;
        }
        return true;
    }

    /**
     * Steps the animation one tick and reports the outcome: 1 no frame change, 2 frame advanced, 3
     * reached the last frame, 4 wrapped to frame 0 or, for kind 23, turned at an end. With
     * frameTicks 3, two calls return 1 and the third changes the frame.
     */
    protected final int advanceFrame() {
        // While frozen the call counts state[4] down instead and never changes the frame.
        if (!this.animating) {
            this.state[4] = (byte) (this.state[4] - 1);
            return 1;
        } else if (this.state[5] + 1 < this.frameTicks) {
            this.state[5] = (byte) (this.state[5] + 1);
            return 1;
        } else {
            if (this.inView) {
                this.world.dirtyFlags |= 1;
            }
            this.state[5] = (byte) 0;
            int totalFrames = this.frames[this.state[7]].length;
            // Kind 23 goes back and forth: on a 4-frame row 0, 1, 2, 3, then 2, 1, 0; the step
            // past each end is undone and reported as 4, so end frames show for two steps.
            if (this.kind == (byte) 23) {
                if (this.reverse) {
                    this.state[6] = (byte) (this.state[6] + 1);
                    if (this.state[6] >= totalFrames) {
                        this.state[6] = (byte) (this.state[6] - 1);
                        this.reverse = false;
                        return 4;
                    }
                } else {
                    this.state[6] = (byte) (this.state[6] - 1);
                    if (this.state[6] < (byte) 0) {
                        this.state[6] = (byte) (this.state[6] + 1);
                        this.reverse = true;
                        return 4;
                    }
                }
                return 2;
            } else if (this.state[6] + 1 < totalFrames) {
                this.state[6] = (byte) (this.state[6] + 1);
                if (this.state[6] == totalFrames - 1) {
                    return 3;
                }
                return 2;
            } else {
                this.state[6] = (byte) 0;
                return 4;
            }
        }
    }

    /**
     * Runs one tick of a blast: advances the animation, hits nearby sprites, and deactivates the
     * sprite once the animation wraps.
     */
    private void damageNearby() {
        int ctrl = advanceFrame();
        // Hits are applied only while facing 0; the box is first rebuilt from the current frame so
        // the blast area follows the animation.
        if (this.state[9] == (byte) 0) {
            this.world.engine.computeGroupBounds(0, 0, this.frames[this.state[7]][this.state[6]], this.hitBox, -1);
            if (this.kind == 9) {
                // Kind 9 trims its blast by 2 pixels at each side and 4 at top and bottom.
                this.hitBox[0] += 2;
                this.hitBox[1] += 4;
                this.hitBox[2] -= 2;
                this.hitBox[3] -= 4;
            }
            for (int i = 0; i < this.hitBox.length; i++) {
                this.hitBox[i] = (short) (this.hitBox[i] << 4);
            }
            // Sprites reported near this sprite at its current position.
            Vector nearby = this.world.spritesNear(this, 0, 0);
            for (int i2 = 0; i2 < nearby.size(); i2++) {
                Sprite sp = (Sprite) nearby.elementAt(i2);
                // Kind 13 hit power depends on its frame row: 50 by default and for row 2, 0 for
                // rows 3, 5 and 6, 10 for row 7, 40 for row 8, 20 for row 9.
                if (this.kind == 13) {
                    int power = 50;
                    switch (this.state[7]) {
                        case (byte) 2:
                            power = 50;
                            break;
                        case (byte) 3:
                        case (byte) 5:
                        case (byte) 6:
                            power = 0;
                            break;
                        case (byte) 7:
                            power = 10;
                            break;
                        case (byte) 8:
                            power = 40;
                            break;
                        case (byte) 9:
                            power = 20;
                            break;
                        default:
                            break;
                    }
                    sp.resolveHit(power, this);
                } else {
                    int dist = Math.abs(sp.position[0] - this.position[0]);
                    // Other kinds fall off with horizontal distance: power = 100*2w/(w + distance
                    // in pixels), w being tileInfo[6]. With w 24 a sprite at distance 0 takes 200,
                    // one 24 pixels (384 units) away takes 100.
                    sp.resolveHit((100 * (this.world.tileInfo[6] << 1)) / (this.world.tileInfo[6] + ((8 + dist) >> 4)), this);
                }
            }
        }
        // The blast ends when the row wraps (result 4).
        if (ctrl == 4) {
            this.state[10] = (byte) -1;
        }
    }

    /**
     * Carries target by the platform's step, then hits it with power 1000 if it now sits in a
     * non-empty cell other than code 11 after the shift.
     */
    private void pushActor(Sprite target, int dx, int dy) {
        target.moveTo(target.position[0] + dx, target.position[1] + dy);
        int cell = this.world.getCellBits(target.state[0], target.state[1], 0) - 1;
        if (cell < 0 || cell == 11) {
            return;
        }
        target.resolveHit(1000, this);
    }

    /**
     * Runs one tick for this sprite by kind and phase; every path returns false.
     */
    final boolean update(int cmd) {
        // Nothing runs before a grid is loaded or for frameless triggers.
        if (this.world.grid == null) {
            return false;
        }
        if (this.frames == null) {
            return false;
        }
        // The blink countdown runs before the phase check, so it also drains while the sprite is
        // inactive.
        if (this.state[15] > (byte) 0) {
            this.state[15] = (byte) (this.state[15] - 1);
            this.world.dirtyFlags |= 1;
        }
        if (this.state[10] <= (byte) -1) {
            return false;
        }
        switch (this.kind) {
            case (byte) 0:
                // Hero tick: first the phase step, then applyCommand applies the command cmd using
                // the frame result dt. A dt above 1 means the frame changed.
                Sprite sprite = this;
                // state[16] is read unsigned, so storing -128 gives 128 ticks and -96 gives 160.
                if ((sprite.state[16] & 255) > 0) {
                    sprite.state[16] = (byte) ((sprite.state[16] & 255) - 1);
                }
                int dt = 0;
                switch (sprite.state[10]) {
                    case (byte) 0:
                        // Idle drains the run-up built while running, one per tick; a jump only
                        // gets forward speed while it is above 0.
                        if (sprite.position[2] > (short) 0) {
                            sprite.position[2] = (short) (sprite.position[2] - 1);
                        }
                        // tryLand starts a fall when the floor is lower; only a hero on ground
                        // gets the idle logic.
                        if (!sprite.tryLand()) {
                            // Cell code 11 after the shift starts the roll-in phase 13, whose end
                            // finishes the level if the hero is still in that cell.
                            if (sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) - 1 == 11) {
                                sprite.setState(sprite.state[9], 13);
                                break;
                            }
                            dt = sprite.advanceFrame();
                            // At the end of each idle loop, when nextRandom(8) returns 1, the
                            // one-shot idle variant in phase 1 plays.
                            if (dt == 4 && sprite.world.nextRandom(8) == 1) {
                                sprite.setState(sprite.state[9], 1);
                            }
                            // On the bottom row over an empty cell the hero dies (phase 17); the
                            // same test follows running, falling, jumping and rolling.
                            if (sprite.state[1] >= sprite.world.grid.length - 1 && sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) == 0) {
                                sprite.setState(sprite.state[9], 17);
                            }
                        }
                        break;
                    case (byte) 1:
                        if (!sprite.tryLand()) {
                            dt = sprite.advanceFrame();
                            if (dt == 4) {
                                sprite.setState(sprite.state[9], 0);
                            }
                        }
                        break;
                    case (byte) 2:
                        // Running raises the run-up to at most 3.
                        if (sprite.position[2] < (short) 3) {
                            sprite.position[2] = (short) (sprite.position[2] + 1);
                        }
                        dt = sprite.advanceFrame();
                        // Moves by speed in the facing direction; a nonzero distance marks the
                        // screen dirty.
                        if (sprite.moveHorizontal(DIR_SIGN[sprite.state[9]] * sprite.speed, false) != 0) {
                            sprite.world.dirtyFlags |= 1;
                        }
                        if (sprite.state[1] >= sprite.world.grid.length - 1 && sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) == 0) {
                            sprite.setState(sprite.state[9], 17);
                        }
                        break;
                    case (byte) 3:
                        dt = sprite.advanceFrame();
                        // Push wind-up: past frame 2, and only when moveHorizontal set state[4] to
                        // 1 on touching a block, it turns into pushing (phase 4).
                        if (sprite.state[6] > 2 && sprite.state[4] == (byte) 1) {
                            sprite.setState(sprite.state[9], 4);
                        }
                        break;
                    case (byte) 4:
                        // Pushing moves the block in state[11] at half speed, and the hero follows
                        // by the distance the block actually moved.
                        if (sprite.state[11] < (byte) 0) {
                            sprite.setState(sprite.state[9], 0);
                        } else {
                            Sprite pushed = sprite.world.spriteAt(sprite.state[11]);
                            int moveDist = pushed.moveHorizontal(DIR_SIGN[sprite.state[9]] * (sprite.speed >> 1), false);
                            if (moveDist != 0) {
                                sprite.advanceFrame();
                                // Floor at the hero's new column; taking the smaller y lets the
                                // hero rise onto a higher floor but never drop while pushing.
                                byte tx = (byte) (toPixel(moveDist + sprite.position[0]) / sprite.world.tileInfo[6]);
                                int floorY = sprite.world.findFloor(tx, sprite.state[1], moveDist + sprite.position[0], 2, sprite.position[1], false, 0) - sprite.footOffset;
                                sprite.moveTo(moveDist + sprite.position[0], Math.min(floorY, sprite.position[1]));
                            }
                            // Once the block's phase is no longer 0, the hero hops forward 48
                            // units (3 pixels), drops the link and goes idle.
                            if (pushed.state[10] != (byte) 0) {
                                sprite.moveTo(sprite.position[0] + DIR_SIGN[sprite.state[9]] * 48, sprite.position[1]);
                                sprite.state[11] = (byte) -1;
                                sprite.setState(sprite.state[9], 0);
                                sprite.world.engine.resetInput();
                            }
                        }
                        sprite.world.dirtyFlags |= 1;
                        break;
                    case (byte) 5:
                        sprite.updateFall();
                        if (sprite.state[1] >= sprite.world.grid.length - 1 && sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) == 0) {
                            sprite.setState(sprite.state[9], 17);
                        }
                        break;
                    case (byte) 6:
                        // Throw: result 3 means the last frame was reached, and the bomb appears 2
                        // pixels inside the facing edge of the box.
                        if (sprite.advanceFrame() == 3) {
                            sprite.world.dropBomb(sprite.state[9] == (byte) 0 ? sprite.position[0] + sprite.hitBox[2] - 32 : sprite.position[0] + sprite.hitBox[0] + 32, sprite.position[1], sprite.state[9], true);
                            sprite.setState(sprite.state[9], 0);
                            sprite.world.engine.resetInput();
                        }
                        break;
                    case (byte) 10:
                        sprite.advanceFrame();
                        // falls through to the airborne handling
                    case (byte) 7:
                        if (sprite.state[1] >= sprite.world.grid.length - 1 && sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) == 0) {
                            sprite.setState(sprite.state[9], 17);
                        } else {
                            // Falling straight down (vx 0, vy above 0) uses hit power 100, so
                            // landing on a sprite damages it.
                            int sticky = 0;
                            if (sprite.position[4] > (short) 0 && sprite.position[3] == (short) 0) {
                                sticky = 100;
                            }
                            int dir = sprite.probeMove(sprite.position[3], sprite.position[4], sticky);
                            // Gravity adds 16 to vy on every airborne tick.
                            sprite.setVelocity(sprite.position[3], sprite.position[4] + 16);
                            sprite.world.dirtyFlags |= 1;
                            // A nonzero state[4] counts up to 5 before ledge grabs and climbs are
                            // tried again; dropping from a ledge sets it to 1 for that delay.
                            if (sprite.state[4] != (byte) 0) {
                                sprite.state[4] = (byte) (sprite.state[4] + 1);
                                if (sprite.state[4] > (byte) 5) {
                                    sprite.state[4] = (byte) 0;
                                }
                            } else {
                                if (sprite.position[4] < (short) 0) {
                                    // Rising with a ceiling within 64 units (4 pixels) and a ledge
                                    // code 4-6 in the cell above: snap to the cell's y and hang
                                    // (phase 11).
                                    int upward = sprite.world.findCeiling(sprite.state[0], sprite.state[1], sprite.position[0], 2, sprite.position[1], false) - sprite.hitBox[1] - sprite.position[1];
                                    int ledgeCell = sprite.world.getCellBits(sprite.state[0], sprite.state[1] - 1, 0);
                                    if (ledgeCell >= 4 && ledgeCell <= 6 && upward >= -64) {
                                        short[] ledge = sprite.world.tileToPixel(sprite.state[0], sprite.state[1], null, true);
                                        sprite.moveTo(sprite.position[0], ledge[1]);
                                        sprite.setState(sprite.state[9], 11);
                                        break;
                                    }
                                }
                                // A climb onto a ledge is tried only when not rising; when it
                                // succeeds the contact handling below is skipped.
                                if (sprite.position[4] < (short) 0 || !sprite.tryClimb()) {
                                    // Side contact with tiles or sprites stops horizontal motion.
                                    if (hasFlag(dir, 0) || hasFlag(dir, 2)) {
                                        sprite.setVelocity(0, sprite.position[4]);
                                    }
                                    if (hasFlag(dir, 1)) {
                                        // Floor contact lands the hero when vy is below 216 and it
                                        // is not on the bottom row; faster landings or the bottom
                                        // row kill it, and a floor hit while still rising changes
                                        // nothing.
                                        if (sprite.position[4] < (short) 216 && sprite.state[1] < sprite.world.grid.length - 1) {
                                            if (sprite.position[4] >= (short) 0) {
                                                sprite.setState(sprite.state[9], 0);
                                            }
                                        } else {
                                            sprite.setState(sprite.state[9], 17);
                                        }
                                    }
                                    // Ceiling contact stops vertical motion, switches to phase 10
                                    // and starts a 128-tick effect.
                                    if (hasFlag(dir, 3)) {
                                        sprite.setVelocity(sprite.position[3], 0);
                                        sprite.setState(sprite.state[9], 10);
                                        sprite.state[16] = (byte) -128;
                                    }
                                }
                            }
                        }
                        break;
                    case (byte) 8:
                        dt = sprite.advanceFrame();
                        // In phase 8, when the loop ends with state[4] 1, or with state[4] 2 (set
                        // by jumpImpulse after a grab) once the frame leaves 0, the hero moves 384
                        // units (24 pixels) forward and up and finishes in phase 9; with state[4]
                        // 0 it waits for applyCommand.
                        if ((dt == 4 && sprite.state[4] == (byte) 1) || (sprite.state[4] == (byte) 2 && sprite.state[6] != 0)) {
                            sprite.moveTo(sprite.position[0] + DIR_SIGN[sprite.state[9]] * 384, sprite.position[1] - 384);
                            sprite.setState(sprite.state[9], 9);
                        }
                        break;
                    case (byte) 9:
                        if (sprite.advanceFrame() == 4) {
                            sprite.linkPlatform(null);
                            sprite.setState(sprite.state[9], 0);
                            // A 1-unit downward probe settles the hero onto the floor or a
                            // platform after the climb.
                            sprite.probeMove(0, 1, 0);
                        }
                        break;
                    case (byte) 11:
                        sprite.advanceFrame();
                        break;
                    case (byte) 12:
                        // A ledge shimmy (phase 12) continues only while the cell above the next x
                        // still holds ledge code 4-6; otherwise the hero stops and hangs in phase
                        // 11.
                        dt = sprite.advanceFrame();
                        int nx = sprite.position[0] + (DIR_SIGN[sprite.state[9]] * sprite.speed);
                        int ahead = sprite.world.getCellBits(toPixel(nx) / sprite.world.tileInfo[6], sprite.state[1] - 1, 0);
                        if (ahead >= 4 && ahead <= 6) {
                            if (sprite.probeMove(DIR_SIGN[sprite.state[9]] * sprite.speed, 0, 0) != 0) {
                                sprite.world.dirtyFlags |= 1;
                            }
                            break;
                        }
                        sprite.setState(sprite.state[9], 11);
                        sprite.world.engine.resetInput();
                        break;
                    case (byte) 13:
                        // At the end of phase 13, cell 11 finishes the level; anywhere else
                        // rolling starts with phase, spin and counter cleared.
                        if (sprite.advanceFrame() == 4) {
                            if (sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) - 1 == 11) {
                                sprite.state[10] = (byte) -1;
                                sprite.world.finishLevel();
                                break;
                            }
                            sprite.position[5] = (short) 0;
                            sprite.position[2] = (short) 0;
                            sprite.state[4] = (byte) 0;
                            sprite.setState(sprite.state[9], 14);
                        }
                        break;
                    case (byte) 14:
                        // updateRoll moves the hero and may change its phase; the bottom-row test
                        // runs afterwards.
                        sprite.updateRoll();
                        if (sprite.state[1] >= sprite.world.grid.length - 1 && sprite.world.getCellBits(sprite.state[0], sprite.state[1], 0) == 0) {
                            sprite.setState(sprite.state[9], 17);
                        }
                        break;
                    case (byte) 15:
                        if (sprite.advanceFrame() == 4) {
                            sprite.setState(sprite.state[9], 0);
                        }
                        break;
                    case (byte) 16:
                        // Climbing down (phase 16) ends by moving back and down 384 units and
                        // hanging in phase 8.
                        if (sprite.advanceFrame() == 4) {
                            sprite.moveTo(sprite.position[0] - DIR_SIGN[sprite.state[9]] * 384, sprite.position[1] + 384);
                            sprite.setState(sprite.state[9], 8);
                            sprite.world.spritesNear(sprite, 0, 0);
                        }
                        break;
                    case (byte) 17:
                        // At the end of the death animation one life is spent; at zero engine
                        // action 5 runs, otherwise the hero respawns at the cell in state[2] and
                        // state[3].
                        if (sprite.advanceFrame() == 4) {
                            sprite.lives[0] = (byte) (sprite.lives[0] - 1);
                            if (sprite.lives[0] <= (byte) 0) {
                                sprite.world.engine.performAction(5);
                                break;
                            }
                            short[] start = sprite.world.tileToPixel(sprite.state[2], sprite.state[3], null, true);
                            sprite.linkPlatform(null);
                            short sx = start[0];
                            short sy = start[1];
                            // The hero stays inactive while the camera moves to the respawn point
                            // and the hero is moved there.
                            sprite.state[10] = (byte) -1;
                            sprite.world.moveCamera(sprite.position[0], sprite.position[1], sx, sy);
                            sprite.moveTo(sx, sy);
                            // Health must be above 0 again before setState, which ignores a hero
                            // at zero health for any phase but 17.
                            sprite.state[14] = (byte) 100;
                            sprite.setState(sprite.state[9], 0);
                            sprite.state[15] = (byte) 0;
                            sprite.state[16] = (byte) 0;
                            // Counter stat 3 is read, raised by one up to 255, and written back.
                            int count = sprite.world.statBits(3, 0, false);
                            if (count < 255) {
                                count++;
                            }
                            sprite.showExtra = false;
                            sprite.carrying = false;
                            sprite.world.statBits(3, count, true);
                            break;
                        }
                        // While the death animation plays, a body more than 64 units plus
                        // hitBox[2] above the floor sinks 32 units per tick.
                        int ground = sprite.getFootY();
                        if (ground > sprite.position[1] + sprite.hitBox[2] + 64) {
                            sprite.probeMove(0, 32, 0);
                        }
                        break;
                    case (byte) 18:
                        // After an interaction (phase 18) the hero returns to idle and, if
                        // state[11] names a sprite, the camera pans there, shows message 0 or 2 of
                        // text group 5 depending on whether that sprite is in phase 1, and pans
                        // back.
                        if (sprite.advanceFrame() == 4) {
                            Sprite owner = sprite.world.spriteAt(sprite.state[11]);
                            if (owner == null) {
                                // Without a target the hero goes idle, or dies if its health ran
                                // out meanwhile.
                                sprite.setState(sprite.state[9], sprite.state[14] <= (byte) 0 ? 17 : 0);
                                break;
                            }
                            sprite.setState(sprite.state[9], 0);
                            sprite.state[4] = (byte) -1;
                            sprite.world.moveCamera(sprite.position[0], sprite.position[1], owner.position[0], owner.position[1]);
                            sprite.world.showMessage(sprite.world.engine.getText(5, owner.state[10] == (byte) 1 ? 0 : 2), owner.position[0], owner.position[1] - 192, 50, true);
                            sprite.world.moveCamera(owner.position[0], owner.position[1], sprite.position[0], sprite.position[1]);
                        }
                        break;
                    default:
                        break;
                }
                // Input runs after the phase step and sees dt, the advanceFrame result when the
                // phase stored it and 0 otherwise.
                sprite.applyCommand(cmd, dt);
                if (dt > 1) {
                    sprite.world.dirtyFlags |= 1;
                }
                return false;
            case (byte) 1:
                // Kind 1 shooter: waits and aims in phase 0, fires in phase 1, shows its score
                // popup in phase 2.
                switch (this.state[10]) {
                    case (byte) 0:
                        // Cooldown after a shot; position[2] accumulates position[3] while it
                        // runs.
                        if (this.state[4] > (byte) 0) {
                            this.state[4] = (byte) (this.state[4] - 1);
                            this.position[2] += this.position[3];
                            return false;
                        } else if (this.world.hero.state[10] == 17) {
                            return false;
                        } else {
                            int dx = this.world.hero.position[0] - this.position[0];
                            int dy = this.world.hero.position[1] - this.position[1];
                            // Reacts only while the hero is within 1728 units (108 pixels) across
                            // and 960 (60 pixels) vertically.
                            if (Math.abs(dx) >= 1728 || Math.abs(dy) >= 960) {
                                return false;
                            }
                            int dir = dx > 0 ? 0 : 1;
                            // Turning to face the hero takes a tick of its own, and firing also
                            // needs the cell in front to be empty.
                            if (dir != this.state[9]) {
                                setState(dir, 0);
                                return false;
                            } else if (this.world.getCellBits(this.state[0] + DIR_SIGN[dir], this.state[1], 0) <= 0) {
                                switch (this.speed) {
                                    case (byte) 0:
                                        // lead the throw when the hero is running
                                        if (this.world.hero.state[10] == 2) {
                                            dx += this.world.hero.speed * DIR_SIGN[this.world.hero.state[9]] * 10;
                                        }
                                        // Launch speed grows with the square root of distance: dx
                                        // 800 gives isqrt(12800/8) = isqrt(1600) = 40, plus
                                        // nextRandom(32) minus 16.
                                        int launchSpeed = (isqrt((Math.abs(dx) << 4) / 8) + this.world.nextRandom(32)) - 16;
                                        // Targets needing more than 192 are not fired at.
                                        if (launchSpeed <= 192) {
                                            setState(dir, 1);
                                        }
                                        return false;
                                    default:
                                        if (Math.abs(dy) <= 384) {
                                            setState(dir, 1);
                                            // The other shooter fires only within 384 units (24
                                            // pixels) vertically and stores the box top plus 60 in
                                            // position[2].
                                            this.position[2] = (short) ((this.position[1] + this.hitBox[1]) + 60);
                                        }
                                        return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    case (byte) 1:
                        // Phase 1 keeps animating until the row wraps; a frozen shooter instead
                        // waits for the state[4] countdown, which advanceFrame runs while
                        // animating is false, to reach 0.
                        if (advanceFrame() != 4 && (animating || this.state[4] > 0)) {
                            this.position[2] += this.position[3];
                            return false;
                        }
                        // Fires toward the hero's current side; the muzzle is the box edge facing
                        // that way, hitBox[2] for 0 and hitBox[0] for 1.
                        int dir2 = this.world.hero.position[0] - this.position[0] > 0 ? 0 : 1;
                        switch (this.speed) {
                            case (byte) 0:
                                GameScreen.playSound(this, 10, 1, true);
                                int dx2 = this.world.hero.position[0] - this.position[0];
                                if (this.world.hero.state[10] == 2) {
                                    dx2 += this.world.hero.speed * DIR_SIGN[this.world.hero.state[9]] * 10;
                                }
                                int launchSpeed = (isqrt((Math.abs(dx2) << 4) / 8) + this.world.nextRandom(32)) - 16;
                                if (launchSpeed <= 192) {
                                    // Lobbed shot: at least 24, thrown with vx plus or minus the
                                    // speed and vy minus the speed, so it leaves at 45 degrees,
                                    // followed by 44 ticks of cooldown in phase 0.
                                    if (launchSpeed < 24) {
                                        launchSpeed = 24;
                                    }
                                    this.world.spawnEffect(this.position[0] + this.hitBox[2 - (dir2 << 1)], this.position[1] + this.hitBox[1], 0, DIR_SIGN[dir2] * launchSpeed, -launchSpeed);
                                    setState(this.state[9], 0);
                                    this.state[4] = (byte) 44;
                                    break;
                                }
                                break;
                            default:
                                GameScreen.playSound(this, 11, 1, true);
                                // Straight shot: freeze on the last frame and fire horizontally at
                                // 72 from 96 units above the box top; state[4] 22 then counts down
                                // through advanceFrame before the next shot, staying in phase 1
                                // unless the hero is dying.
                                this.animating = false;
                                this.state[6] = (byte) (this.frames[this.state[7]].length - 1);
                                this.world.spawnEffect(this.position[0] + this.hitBox[2 - (dir2 << 1)], (this.position[1] + this.hitBox[1]) - 96, 2, DIR_SIGN[dir2] * 72, 0);
                                this.state[4] = (byte) 22;
                                if (this.world.hero.state[10] == 17) {
                                    setState(this.state[9], 0);
                                    break;
                                }
                                break;
                        }
                        this.position[2] += this.position[3];
                        return false;
                    case (byte) 2:
                        // The score popup rises for 36 ticks, then the sprite goes inactive.
                        if (this.state[4] < (byte) 36) {
                            this.state[4] = (byte) (this.state[4] + 1);
                            return false;
                        }
                        this.state[10] = (byte) -1;
                        return false;
                    default:
                        return false;
                }
            case (byte) 2:
                // Kind 2's case only breaks out to the shared walker code after the switch.
                break;
            case (byte) 3:
                // Kind 3 only animates here; its touch effect is in collideWith.
                advanceFrame();
                return false;
            case (byte) 4:
            case (byte) 9:
                switch (this.state[10]) {
                    case (byte) 0:
                        switch (this.kind) {
                            case (byte) 2:
                            case (byte) 4:
                            case (byte) 14:
                            case (byte) 15:
                            case (byte) 16:
                                // Idle kind 4 starts falling when the floor under it is lower.
                                tryLand();
                                return false;
                            case (byte) 9:
                                // Kind 9 blasts (phase 6) after one loop of its idle animation.
                                if (advanceFrame() == 4) {
                                    setState(this.state[9], 6);
                                }
                                return false;
                            default:
                                return false;
                        }
                    case (byte) 2:
                        // Sliding kind 4 moves with continuous set, so a rider does not stop it;
                        // being blocked ends the slide.
                        if (moveHorizontal(this.position[3], true) == 0) {
                            setState(this.state[9], 0);
                            this.world.dirtyFlags |= 1;
                        }
                        if (this.state[10] == 2) {
                            // Friction keeps 9/10 of vx each tick (100, 90, 81, ...), and the
                            // slide stops below 8.
                            setVelocity((this.position[3] * 9) / 10, this.position[4]);
                            if (Math.abs(this.position[3]) < 8) {
                                setState(this.state[9], 0);
                                return false;
                            }
                        }
                        return false;
                    case (byte) 5:
                        updateFall();
                        return false;
                    case (byte) 6:
                        damageNearby();
                        return false;
                    default:
                        return false;
                }
            case (byte) 5:
            case (byte) 10:
            case (byte) 11:
                // Kinds 5, 10 and 11 cycle on a countdown held in position[3]; at 0 it restarts at
                // 240 for kind 11 or 56 otherwise, in phase 0.
                advanceFrame();
                if (this.position[3] <= 0) {
                    setVelocity(this.kind == 11 ? 240 : 56, this.position[4]);
                    setState(0, 0);
                    return false;
                } else {
                    // Phase switches at fixed countdown values: kind 5 to 1 at 8; kind 10 to 1 at
                    // 30 and back to 0 at 19; kind 11 to 1 at 8, with an effect burst at 1.
                    if (this.position[3] == 8 && this.kind == 5) {
                        setState(0, 1);
                    }
                    if (this.kind == 10) {
                        if (this.position[3] == 30) {
                            setState(0, 1);
                        } else if (this.position[3] == 19) {
                            setState(0, 0);
                        }
                    }
                    int via = 0;
                    if (this.kind == 11 && this.position[3] == 8) {
                        setState(0, 1);
                    } else if (this.kind == 11 && this.position[3] == 1) {
                        this.world.spawnEffect(this.position[0], this.position[1], 3, this.world.nextRandom(20) - 10, this.world.nextRandom(20) - 10);
                    }
                    // The active window is below 9 for kind 5 and below 18 for the others.
                    if (this.kind == 5) {
                        via = 9;
                    } else {
                        via = 18;
                    }
                    if (this.position[3] < via) {
                        if (this.kind == 10) {
                            Sprite hero = this.world.hero;
                            int dx3 = this.position[0] - hero.position[0];
                            short hpY;
                            // Kind 10 hits the hero with 1000 when its x lies inside the hero's
                            // box width and the hero's y is between the column's top and its
                            // floor, widened by the hero's footOffset.
                            if (dx3 < hero.hitBox[2] && dx3 > hero.hitBox[0] && (hpY = hero.position[1]) > this.position[1] - hero.footOffset && hpY < this.position[2] + hero.footOffset) {
                                hero.resolveHit(1000, this);
                            }
                        } else if (this.world.hero.isRolling()) {
                            int dx4 = this.world.hero.position[0] - this.position[0];
                            short hpY2 = this.world.hero.position[1];
                            if (dx4 > this.hitBox[0] - this.world.hero.hitBox[2] && dx4 < this.hitBox[2] - this.world.hero.hitBox[0]) {
                                switch (this.kind) {
                                    case (byte) 5:
                                        if (hpY2 > this.position[1] && hpY2 < this.position[2]) {
                                            this.world.hero.setVelocity(this.world.hero.position[3], this.world.hero.position[4] - 32);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // One countdown step per tick.
                    setVelocity(this.position[3] - 1, this.position[4]);
                    return false;
                }
            case (byte) 6:
                switch (this.state[10]) {
                    case (byte) 0:
                        // A kind 6 platform waits in phase 0 until the top byte of its route's
                        // first entry is 0, then starts with a 12-tick pause.
                        byte list = this.state[8];
                        if (list >= 0) {
                            if (this.world.extraInts[list][0] >> 24 != 0) {
                                return false;
                            }
                            // setState clears state[6], so the pause must be written after it.
                            setState(0, 1);
                            this.state[6] = (byte) 12;
                            this.state[4] = (byte) 0;
                            return false;
                        }
                        return false;
                    case (byte) 1:
                        // state[6] counts down the pause at each waypoint
                        if (this.state[6] > (byte) 0) {
                            this.state[6] = (byte) (this.state[6] - 1);
                            return false;
                        }
                        // Route entries after the first are waypoints; state[4]+1 is the index of
                        // the one being approached.
                        byte route = this.state[8];
                        if (route >= 0 && route < this.world.extraInts.length) {
                            int idx = this.state[4] + 1;
                            if (idx >= 0 && idx < this.world.extraInts[route].length) {
                                // Each entry packs the cell x in bits 8-15 and the cell y in bits
                                // 0-7.
                                int tx2 = (this.world.extraInts[route][idx] >> 8) & 255;
                                int ty2 = this.world.extraInts[route][idx] & 255;
                                short[] p = this.world.tileToPixel(tx2, ty2, null, true);
                                int nx2 = this.position[0];
                                int ny = this.position[1];
                                // Each axis moves at most 32 units (2 pixels) per tick and never
                                // overshoots the waypoint.
                                if (p[0] > nx2) {
                                    nx2 += 32;
                                    if (nx2 > p[0]) {
                                        nx2 = p[0];
                                    }
                                } else if (p[0] < nx2) {
                                    nx2 -= 32;
                                    if (nx2 < p[0]) {
                                        nx2 = p[0];
                                    }
                                }
                                if (p[1] > ny) {
                                    ny += 32;
                                    if (ny > p[1]) {
                                        ny = p[1];
                                    }
                                } else if (p[1] < ny) {
                                    ny -= 32;
                                    if (ny < p[1]) {
                                        ny = p[1];
                                    }
                                }
                                // On arrival, target the next waypoint, wrapping from the last
                                // back to index 1 so entry 0 is skipped, and pause 16 ticks.
                                if (nx2 == p[0] && ny == p[1]) {
                                    idx++;
                                    if (idx >= this.world.extraInts[route].length) {
                                        idx = 1;
                                    }
                                    this.state[4] = (byte) (idx - 1);
                                    this.state[6] = (byte) 16;
                                    return false;
                                }
                                // The actual step is passed on to riders.
                                int ddx = nx2 - this.position[0];
                                int ddy = ny - this.position[1];
                                moveTo(nx2, ny);
                                // The hero rides when its platform id in state[12] is this sprite;
                                // any other rider is found through state[13].
                                if (this.world.hero.state[12] == this.id) {
                                    pushActor(this.world.hero, ddx, ddy);
                                }
                                Sprite rider;
                                if (this.state[13] >= 0 && (rider = this.world.spriteAt(this.state[13])) != this.world.hero) {
                                    pushActor(rider, ddx, ddy);
                                }
                                if (this.inView) {
                                    this.world.dirtyFlags |= 1;
                                    return false;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            case (byte) 7:
            case (byte) 24:
            case (byte) 25:
                switch (this.state[10]) {
                    case (byte) 0:
                        // Pickups animate in phase 0 and become a 24-tick rising popup in phase 1
                        // after collideWith collects them.
                        if (advanceFrame() != 0 && this.inView) {
                            this.world.dirtyFlags |= 1;
                            return false;
                        }
                        return false;
                    case (byte) 1:
                        if (this.state[4] < (byte) 24) {
                            this.state[4] = (byte) (this.state[4] + 1);
                        } else {
                            this.state[10] = (byte) -1;
                        }
                        if (this.inView) {
                            this.world.dirtyFlags |= 1;
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            case (byte) 12:
                // Kind 12 acts only on screen, writing phases directly so its frame row stays.
                // Phase 0 waits, then goes to 13 when nextRandom(3) returns 1, else to 2 to walk;
                // 13 runs state[4] from 63 down in steps of 4, 5 waits 31 ticks, 15 climbs back up
                // by 3, and 0 waits again from 31.
                if (this.inView) {
                    switch (this.state[10]) {
                        case (byte) 0:
                            if (this.state[4] > (byte) 0) {
                                this.state[4] = (byte) (this.state[4] - 1);
                                return false;
                            }
                            if (this.world.nextRandom(3) == 1) {
                                this.state[10] = 13;
                                this.state[4] = 63;
                                this.world.dirtyFlags |= 1;
                                return false;
                            }
                            this.state[10] = 2;
                            return false;
                        case (byte) 2:
                            // Walking steps only on ticks that change the frame, and only while
                            // the cell ahead has code 8; otherwise it turns round and waits 18
                            // ticks.
                            if (advanceFrame() != 1) {
                                this.world.dirtyFlags |= 1;
                                int nx3 = this.position[0] + (DIR_SIGN[this.state[9]] * this.speed);
                                int ahead2 = this.world.getCellBits(toPixel(nx3) / this.world.tileInfo[6], this.state[1], 0);
                                if (ahead2 != 8) {
                                    this.state[4] = (byte) 18;
                                    setState(1 - this.state[9], 0);
                                    return false;
                                }
                                moveTo(nx3, this.position[1]);
                            }
                            return false;
                        case (byte) 5:
                            if (this.state[4] > (byte) 0) {
                                this.state[4] = (byte) (this.state[4] - 1);
                                return false;
                            }
                            this.state[10] = 15;
                            return false;
                        case (byte) 13:
                            if ((this.state[4] - 4) > (byte) 0) {
                                this.state[4] = (byte) (this.state[4] - 4);
                                return false;
                            }
                            this.state[10] = 5;
                            this.state[4] = 31;
                            return false;
                        case (byte) 15:
                            if ((this.state[4] + 3) < 63) {
                                this.state[4] = (byte) (this.state[4] + 3);
                                return false;
                            }
                            this.state[4] = 31;
                            this.state[10] = 0;
                            return false;
                        default:
                            return false;
                    }
                }
                return false;
            // Kind 13: phase 0 falls, 1 blasts, 2 and 6-9 fly straight, 3 homes on the hero, 4 and
            // 5 play out and vanish.
            case (byte) 13:
                switch (this.state[10]) {
                    case (byte) 0:
                        int dir3 = probeMove(this.position[3], this.position[4], 0);
                        // Right, floor or left tile contact while falling faster than 32 starts
                        // the blast; otherwise gravity adds 8.
                        if ((dir3 & 7) != 0 && this.position[4] > 32) {
                            setState(0, 1);
                            return false;
                        } else {
                            setVelocity(this.position[3], this.position[4] + 8);
                            return false;
                        }
                    case (byte) 1:
                        damageNearby();
                        return false;
                    case (byte) 2:
                    case (byte) 6:
                    case (byte) 7:
                    case (byte) 8:
                    case (byte) 9:
                        advanceFrame();
                        // Straight flight moves with power 40 and ends at the first contact or
                        // after 16 ticks.
                        if (probeMove(this.position[3], this.position[4], 40) != 0) {
                            setState(0, 4);
                            return false;
                        } else {
                            if (this.state[4] < (byte) 16) {
                                this.state[4] = (byte) (this.state[4] + 1);
                                return false;
                            }
                            setState(0, 4);
                            return false;
                        }
                    case (byte) 3:
                        // Homing lasts 160 ticks counted in position[2], and leaving the grid ends
                        // it early.
                        if (this.position[2] < 160) {
                            this.position[2] = (short) (this.position[2] + 1);
                            int nx4 = this.position[0] + this.position[3];
                            int ny2 = this.position[1] + this.position[4];
                            moveTo(nx4, ny2);
                            if (this.state[0] < 0 || this.state[0] >= this.world.grid[0].length) {
                                this.state[10] = (byte) -1;
                            }
                            if (this.state[1] < 0 || this.state[1] >= this.world.grid.length) {
                                this.state[10] = (byte) -1;
                            }
                            this.world.dirtyFlags |= 1;
                            int dxh = this.world.hero.position[0] - nx4;
                            int dyh = this.world.hero.position[1] - ny2;
                            Sprite hero = this.world.hero;
                            int heroCell;
                            // Within 192 units (12 pixels) of the hero, 36864 being 192 squared,
                            // and unless the hero is inside cells 12-21, it starts the hero's
                            // 160-tick effect and plays out in phase 5.
                            if ((dxh * dxh) + (dyh * dyh) < 36864 && !((heroCell = hero.world.getCellBits(hero.state[0], hero.state[1], 0) - 1) >= 12 && heroCell <= 21)) {
                                this.world.hero.state[16] = -96;
                                setState(0, 5);
                                return false;
                            }
                            // wander towards the hero with some randomness
                            int sx = dxh != 0 ? dxh / Math.abs(dxh) : 1;
                            int sy = dyh != 0 ? dyh / Math.abs(dyh) : 1;
                            // Each axis moves 2 toward the hero when nextRandom(24) is below 16
                            // and away otherwise, and speeds beyond 24 either way are pulled back
                            // by 4.
                            if (this.world.nextRandom(24) < 16) {
                                setVelocity(this.position[3] + (sx * 2), this.position[4]);
                            } else {
                                setVelocity(this.position[3] - (sx * 2), this.position[4]);
                            }
                            if (this.position[3] > 24) {
                                setVelocity(this.position[3] - 4, this.position[4]);
                            } else if (this.position[3] < -24) {
                                setVelocity(this.position[3] + 4, this.position[4]);
                            }
                            if (this.world.nextRandom(24) < 16) {
                                setVelocity(this.position[3], this.position[4] + (sy * 2));
                            } else {
                                setVelocity(this.position[3], this.position[4] - (2 * sy));
                            }
                            if (this.position[4] > 24) {
                                setVelocity(this.position[3], this.position[4] - 4);
                                return false;
                            } else if (this.position[4] >= -24) {
                                return false;
                            } else {
                                setVelocity(this.position[3], this.position[4] + 4);
                                return false;
                            }
                        } else {
                            this.state[10] = (byte) -1;
                            return false;
                        }
                    case (byte) 4:
                    case (byte) 5:
                        if (advanceFrame() == 4) {
                            this.state[10] = (byte) -1;
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            case (byte) 14:
            case (byte) 15:
            case (byte) 16:
                // Kinds 14-16: phase 1 fires and then waits 44 ticks in phase 0, phase 2 is the
                // score popup, and phase 0 counts down the wait while using the shared walker
                // code.
                if (this.state[10] == 1) {
                    if (advanceFrame() == 4) {
                        setState(this.state[9], 0);
                        this.state[4] = (byte) 44;
                        return false;
                    }
                    return false;
                } else if (this.state[10] == 2) {
                    if (this.state[4] < (byte) 24) {
                        this.state[4] = (byte) (this.state[4] + 1);
                        return false;
                    } else {
                        this.state[10] = (byte) -1;
                        return false;
                    }
                } else if (this.state[4] > (byte) 0) {
                    this.state[4] = (byte) (this.state[4] - 1);
                    break;
                } else {
                    int dx5 = this.world.hero.position[0] - this.position[0];
                    int dy2 = this.world.hero.position[1] - this.position[1];
                    // Out of range (108 pixels across, 24 vertically) the sprite just walks.
                    if (Math.abs(dx5) >= 1728 || Math.abs(dy2) >= 384) {
                        break;
                    }
                    int dir4 = dx5 > 0 ? 0 : 1;
                    if (dir4 != this.state[9]) {
                        setState(dir4, 0);
                        return false;
                    } else if (this.world.getCellBits(this.state[0] + DIR_SIGN[dir4], this.state[1], 0) <= 0) {
                        setState(dir4, 1);
                        this.position[2] = (short) ((this.position[1] + this.hitBox[1]) + 60);
                        setVelocity(-32, this.position[4]);
                        byte color = (byte) ((6 + this.kind) - 14);
                        this.world.spawnEffect(this.position[0] + this.hitBox[2 - (dir4 << 1)], (this.position[1] + this.hitBox[1]) + 96, color, DIR_SIGN[dir4] * 72, 0);
                        return false;
                    } else {
                        return false;
                    }
                }
            case (byte) 20:
                // Kind 20 aims in four directions. Phase 0 counts down a 44-tick wait while
                // position[3] rises by 16 and accumulates into position[2]; from -32 the added
                // steps are -32, -16, 0, 16.
                switch (this.state[10]) {
                    case (byte) 0:
                        if (this.state[4] > (byte) 0) {
                            this.state[4] = (byte) (this.state[4] - 1);
                            this.position[2] += this.position[3];
                            setVelocity(this.position[3] + 16, this.position[4]);
                            return false;
                        } else if (this.world.hero.state[10] == 17) {
                            return false;
                        } else {
                            int dx6 = this.world.hero.position[0] - this.position[0];
                            int dy3 = this.world.hero.position[1] - this.position[1];
                            // A hero offset more across than vertically, within 108 pixels across
                            // and 60 vertically, is shot at horizontally, but only within 24
                            // pixels vertically.
                            if (Math.abs(dx6) > Math.abs(dy3) && Math.abs(dx6) < 1728 && Math.abs(dy3) < 960) {
                                int dir5 = dx6 > 0 ? 0 : 1;
                                if (dir5 != this.state[9]) {
                                    setState(dir5, 0);
                                    return false;
                                } else if (this.world.getCellBits(this.state[0] + DIR_SIGN[dir5], this.state[1], 0) <= 0 && Math.abs(dy3) <= 384) {
                                    setState(dir5, 1);
                                    this.position[2] = (short) ((this.position[1] + this.hitBox[1]) + 60);
                                    setVelocity(-32, this.position[4]);
                                    this.world.spawnEffect(this.position[0] + this.hitBox[2 - (dir5 << 1)], (this.position[1] + this.hitBox[1]) + 96, 9, DIR_SIGN[dir5] * 72, 0);
                                    return false;
                                } else {
                                    return false;
                                }
                            } else if (Math.abs(dx6) >= 960 || dy3 >= 0 || dy3 >= 1728) {
                                return false;
                            } else {
                                if (2 != this.state[9]) {
                                    setState(2, 0);
                                    return false;
                                } else if (this.world.getCellBits(this.state[0] + DIR_SIGN[2], this.state[1], 0) <= 0 && Math.abs(dx6) <= 384) {
                                    setState(2, 1);
                                    this.position[2] = (short) ((this.position[1] + this.hitBox[1]) + 60);
                                    setVelocity(-32, this.position[4]);
                                    this.world.spawnEffect(this.position[0], (this.position[1] + this.hitBox[1]) + 96, 9, 0, DIR_SIGN[2] * 72);
                                    return false;
                                } else {
                                    return false;
                                }
                            }
                        }
                    case (byte) 1:
                        // When the firing row wraps it returns to phase 0 with a 44-tick wait; the
                        // position[2] accumulation continues meanwhile.
                        if (advanceFrame() == 4) {
                            setState(this.state[9], 0);
                            this.state[4] = (byte) 44;
                        }
                        this.position[2] += this.position[3];
                        setVelocity(this.position[3] + 16, this.position[4]);
                        return false;
                    case (byte) 2:
                        if (this.state[4] < (byte) 24) {
                            this.state[4] = (byte) (this.state[4] + 1);
                            return false;
                        }
                        this.state[10] = (byte) -1;
                        return false;
                    default:
                        return false;
                }
            case (byte) 21:
                // Kind 21 plays one loop of phase 1, set by probeMove's springboard code, and
                // returns to rest.
                if (this.state[10] == 1 && advanceFrame() == 4) {
                    setState(this.state[9], 0);
                    return false;
                }
                return false;
            case (byte) 22:
                switch (this.state[10]) {
                    case (byte) 0:
                        // Kind 22 wakes when the hero is less than 3 columns away on the same row.
                        if (Math.abs(this.state[0] - this.world.hero.state[0]) < 3 && Math.abs(this.state[1] - this.world.hero.state[1]) < 1) {
                            setState(this.state[9], 1);
                            return false;
                        }
                        return false;
                    case (byte) 1:
                    case (byte) 2:
                        advanceFrame();
                        if (this.state[10] == 2) {
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            case (byte) 23:
                switch (this.state[10]) {
                    // Kind 23 swings back and forth in phase 0; phase 1 returns to phase 0 at its
                    // first frame step.
                    case (byte) 0:
                        advanceFrame();
                        return false;
                    case (byte) 1:
                        if (advanceFrame() == 2) {
                            setState(this.state[9], 0);
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            default:
                return false;
        }
        // walking enemies (kind 2) and the idle part of kinds 14-16
        if (this.inView) {
            // Score popup for kind 2 and kinds 14-16: 24 ticks, then inactive.
            if (this.state[10] == 2) {
                if (this.state[4] < (byte) 24) {
                    this.state[4] = (byte) (this.state[4] + 1);
                } else {
                    this.state[10] = (byte) -1;
                }
            } else {
                // Walker: while the hero is alive it turns toward the hero when nextRandom(20)
                // returns 1, and otherwise walks if the hero is within 1024 units vertically.
                advanceFrame();
                if (this.world.hero.state[10] != 17) {
                    int dx7 = this.world.hero.position[0] - this.position[0];
                    int dy4 = this.world.hero.position[1] - this.position[1];
                    int dir7 = dx7 > 0 ? 0 : 1;
                    if (dir7 != this.state[9] && this.world.nextRandom(20) == 1) {
                        setState(dir7, 0);
                    } else if (Math.abs(dy4) < 1024) {
                        byte facing = this.state[9];
                        int nx5 = this.position[0] + (DIR_SIGN[facing] * this.speed);
                        // fallDist is the floor at the next step relative to the box bottom; the
                        // walker moves only when it is within 128 units (8 pixels), so it halts at
                        // larger drops and steps.
                        int fallDist = this.world.findFloor((nx5 + 8 >> 4) / this.world.tileInfo[6], this.state[1], nx5, 2, this.position[1], false, 0) - this.position[1] - this.hitBox[3];
                        int interval = this.speed >> 4;
                        int tx3 = Math.abs(this.state[0] - this.world.hero.state[0]);
                        // Fast walkers (speed>>4 of at least 2) less than two columns from the
                        // hero switch to phase 1 and charge at 12*interval with power 4; others
                        // step 12 with power 2.
                        if (interval >= 2 && tx3 < 2) {
                            if (this.state[10] == 0) {
                                setState(this.state[9], 1);
                            }
                            if (Math.abs(fallDist) < 128) {
                                probeMove(DIR_SIGN[facing] * 12 * interval, fallDist, 4);
                            }
                        } else if (Math.abs(fallDist) < 128) {
                            probeMove(DIR_SIGN[facing] * 12, fallDist, 2);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs a fall; state[4] tells how it began: 1 free fall, 0 stepped off an edge, 2 stepped off
     * and pulled back by applyCommand.
     */
    private void updateFall() {
        if (this.state[4] != (byte) 1) {
            // An edge fall waits for the animation to reach its last frame (result 3 or 4).
            if (advanceFrame() < 3) {
                return;
            }
            // A plain edge fall shifts the sprite past the edge by its box width on the facing
            // side, e.g. hitBox[0] -160 moves it 160 units forward when facing 0, and becomes a
            // free fall; with state[4] 2 the sprite simply goes idle instead.
            if (this.state[4] != (byte) 2) {
                this.state[4] = (byte) 1;
                if (this.state[9] == (byte) 0) {
                    moveTo(this.position[0] - this.hitBox[0], this.position[1]);
                } else {
                    moveTo(this.position[0] - this.hitBox[2], this.position[1]);
                }
                setVelocity(0, 0);
                linkPlatform(null);
                if (this.inView) {
                    this.world.dirtyFlags |= 1;
                    return;
                }
                return;
            }
        } else {
            // Free fall adds gravity 16 and moves with hit power 100 for kinds below 5 and kinds
            // 14-16, 0 for the rest.
            setVelocity(this.position[3], this.position[4] + 16);
            int power = (this.kind >= (byte) 5 && this.kind != (byte) 14 && this.kind != (byte) 15 && this.kind != (byte) 16) ? 0 : 100;
            int moveFlags = probeMove(this.position[3], this.position[4], power);
            if (this.inView) {
                this.world.dirtyFlags |= 1;
            }
            // Only floor contact ends the fall.
            if (!hasFlag(moveFlags, 1)) {
                return;
            }
            // Kind 4 landing faster than 248 breaks: it goes inactive, leaves an effect and clears
            // its grid mark.
            if (this.kind == (byte) 4 && this.position[4] > 248) {
                this.state[10] = (byte) -1;
                this.world.spawnEffect(this.position[0], this.position[1], 1, 0, 0);
                this.world.setCellBits(this.state[0], this.state[1], 2, 0);
                return;
            } else if (this.kind == (byte) 0 && (this.position[4] >= 216 || this.state[1] >= this.world.grid.length - 1)) {
                setState(this.state[9], 17);
                return;
            }
        }
        // Any other landing returns to idle.
        setState(this.state[9], 0);
    }

    /**
     * Releases the current platform and, given object, classifies it: 0 stand on it and link both
     * ways, 1 solid side, 2 neither, 21 springboard for the hero. With null it only clears the
     * link and returns -1.
     */
    private int linkPlatform(Sprite object) {
        byte oldId = this.state[12];
        // The old platform's rider slot is cleared first, even when the same platform is linked
        // again.
        if (oldId >= (byte) 0) {
            ((Sprite) this.world.sprites.elementAt(oldId)).state[13] = (byte) -1;
        }
        if (object == null) {
            this.state[12] = (byte) -1;
            return -1;
        }
        // A platform other than the previous one is tested against the full box width; the hero
        // gets that only while running or climbing (phases 2 and 8) and otherwise needs its centre
        // over the platform.
        boolean newPlatform = oldId != object.id;
        if (this.kind == (byte) 0 && this.state[10] != 2 && this.state[10] != 8) {
            newPlatform = false;
        }
        int result;
        if (object.kind == (byte) 21 && this.kind == (byte) 0) {
            result = 21;
        } else if (object.kind >= (byte) 4 && object.kind <= (byte) 6) {
            // Kinds 4-6 in phase 6 (the damageNearby phase) or inactive cannot be stood on.
            if (object.state[10] == (byte) 6) {
                result = 2;
            } else if (object.state[10] <= (byte) -1) {
                result = 2;
            } else {
                short px0 = this.position[0];
                // For a platform at x 1000 with box -160..160 and a hero box -128..128, the centre
                // test needs 840 < x < 1160 and the wide test 712 < x < 1288.
                if (px0 > object.position[0] + object.hitBox[0] - (newPlatform ? this.hitBox[2] : (short) 0)
                        && px0 < object.position[0] + object.hitBox[2] - (newPlatform ? this.hitBox[0] : (short) 0)) {
                    byte listIdx;
                    // The hero stepping onto an idle kind 6 with a route pans the camera to the
                    // route's first cell, shows message 1 of text group 5 there, pans back and
                    // sets the platform to phase 2.
                    if (object.kind == (byte) 6 && this.kind == (byte) 0 && object.state[10] == (byte) 0 && (listIdx = object.state[8]) >= (byte) 0) {
                        int listTX = (object.world.extraInts[listIdx][0] >> 8) & 255;
                        int listTY = object.world.extraInts[listIdx][0] & 255;
                        short[] pos = object.world.tileToPixel(listTX, listTY, null, true);
                        short px = pos[0];
                        short py = pos[1];
                        object.world.moveCamera(this.position[0], this.position[1], px, py);
                        object.world.showMessage(object.world.engine.getText(5, 1), px, py - 128, 50, true);
                        object.world.moveCamera(px, py, this.position[0], this.position[1]);
                        object.setState(0, 2);
                    }
                    result = 0;
                } else {
                    result = 2;
                }
            }
        } else {
            result = 1;
        }
        // Only a stand result records the link, in this sprite's state[12] and the platform's
        // state[13].
        switch (result) {
            case 0:
                this.state[12] = object.id;
                object.state[13] = this.id;
                return 0;
            default:
                return result;
        }
    }

    /**
     * Moves by (dx, dy) unless carried, stopping at tiles and sprites, and returns contact flags:
     * 1 right wall, 2 floor, 4 left wall, 8 ceiling from tiles; 16 right, 32 below, 64 left, 128
     * above from sprites, with a touched sprite's id OR'd into bits 16-23 for vertical and 24-31
     * for horizontal contact. power goes to resolveHit on sprites run into.
     */
    final int probeMove(int dx, int dy, int power) {
        int x = this.position[0] + dx;
        int y = this.position[1] + dy;
        boolean rolling = isRolling();
        int[] region = {x + this.hitBox[0], y + this.hitBox[1], x + this.hitBox[2], y + this.hitBox[3]};
        int collision = 0;
        // Without tile info nothing moves and no contact is reported.
        if (this.world.tileInfo == null) {
            return 0;
        }
        if (dy != 0) {
            // The vertical move is resolved first, at the target x.
            int column = ((x + 8) >> 4) / this.world.tileInfo[6];
            // Rows searched grow with distance: dy 400 with a cell height of 24 gives 25/24 + 2 =
            // 3 rows.
            int rows = Math.abs(dy + 8 >> 4) / this.world.tileInfo[8] + 2;
            if (dy > 0) {
                // A rolling hero falling slower than 48 passes its vx to the floor search;
                // everything else passes 0.
                int floorY = this.world.findFloor(column, this.state[1], x, rows, this.position[1], rolling, !(rolling && this.kind == (byte) 0 && this.position[4] < ((short) 48)) ? 0 : this.position[3]);
                if (floorY < region[3]) {
                    // Landing puts the feet on the floor: footOffset above it, or hitBox[2] while
                    // rolling.
                    y = (short) (floorY - (rolling ? this.hitBox[2] : this.footOffset));
                    collision = 2;
                }
            } else {
                int ceilingY = this.world.findCeiling(column, this.state[1], x, rows, this.position[1], rolling);
                if (ceilingY > region[1]) {
                    // A ceiling hit puts the box top just under it.
                    y = (short) (ceilingY - this.hitBox[1]);
                    collision = 8;
                }
            }
        }
        if (dx != 0) {
            // The horizontal move uses the row of the already-corrected y.
            int row = ((y + 8) >> 4) / this.world.tileInfo[8];
            int columns = 2 + Math.abs(dx + 8 >> 4) / this.world.tileInfo[6];
            if (dx > 0) {
                int wallX;
                // Rolling sprites search for walls in a band 96 units (6 pixels) above and below.
                if (rolling) {
                    wallX = this.world.findWallRightInRows(this.position[0], this.state[0], y - 96, y + 96, dx, rolling);
                } else {
                    wallX = this.world.findWallRight(this.state[0], row, y, columns, this.position[0], rolling);
                }
                if (wallX < region[2]) {
                    x = (short) (wallX - this.hitBox[2]);
                    collision |= 1;
                }
            } else {
                int wallX;
                if (rolling) {
                    wallX = this.world.findWallLeftInRows(this.position[0], this.state[0], y - 96, y + 96, -dx, rolling);
                } else {
                    wallX = this.world.findWallLeft(this.state[0], row, y, columns, this.position[0], rolling);
                }
                if (wallX > region[0]) {
                    x = (short) (wallX - this.hitBox[0]);
                    collision |= 4;
                }
            }
        }
        // Any platform link is dropped before sprite contacts are checked again.
        linkPlatform(null);
        // Sprites near the corrected target, given as an offset from the current position.
        Vector others = this.world.spritesNear(this, x - this.position[0], y - this.position[1]);
        for (int i = 0; i < others.size(); i++) {
            Sprite other = (Sprite) others.elementAt(i);
            // Skips the sprite this call has just linked as its platform.
            if (this.state[12] != other.id) {
                // kind 13 projectiles act on the hero directly depending on their phase
                blastCheck: {
                    // Phase 0 skips some kinds and hits only the hero; phase 2 hits the hero with
                    // power; phase 6 sets the hero's extra display unless it rolls, then falls
                    // into phase 7, which starts the hero's 160-tick effect unless it rolls. Each
                    // hero contact returns 1 without moving.
                    if (this.kind == 13) {
                        switch (this.state[10]) {
                            case 0:
                                if (other.kind >= 4 && other.kind != 14 && other.kind != 15 && this.kind != 16 && this.kind != 20) {
                                    break;
                                }
                                continue;
                            case 2:
                                break;
                            case 6:
                                if (other.kind == 0 && other.state[10] != 14) {
                                    other.showExtra = true;
                                    return 1;
                                }
                            case 7:
                                if (other.kind == 0) {
                                    if (other.kind == 0 && other.state[10] != 14) {
                                        other.state[16] = (byte) -96;
                                    }
                                    return 1;
                                }
                                break blastCheck;
                            default:
                                break blastCheck;
                        }
                        if (other.kind == 0) {
                            other.resolveHit(power, this);
                            return 1;
                        }
                        continue;
                    }
                }
                int dyOther = other.position[1] - y;
                int dxOther = other.position[0] - x;
                // The contact side follows the larger axis of the offset to the other sprite, ties
                // counting as vertical.
                if (Math.abs(dxOther) <= Math.abs(dyOther)) {
                    if (dy >= 0 && dyOther > 0) {
                        // A hit is applied only when the sprite actually moves along that axis and
                        // power is positive.
                        if (!(dy == 0 || power <= 0 || (x == this.position[0] && y == this.position[1]))) {
                            other.resolveHit(power, this);
                        }
                        // Only sprites still in play (isOutOfPlay false) stop this sprite or carry
                        // it.
                        if (!other.isOutOfPlay()) {
                            // Standing snaps the feet onto the top, a side block snaps against the
                            // edge the sprite faces, and a springboard launches it.
                            switch (linkPlatform(other)) {
                                case 0:
                                    collision |= 32 | (other.id << 16);
                                    y = (other.position[1] + other.hitBox[1]) - this.footOffset;
                                    break;
                                case 1:
                                    if (this.state[9] == 0) {
                                        x = (other.position[0] + other.hitBox[0]) - this.hitBox[2];
                                        break;
                                    } else {
                                        x = (other.position[0] + other.hitBox[2]) - this.hitBox[0];
                                        break;
                                    }
                                case 21:
                                    // springboard: launch depends on the current move
                                    if (this.state[4] >= 0) {
                                        // Launch scales with the move: running keeps speed and
                                        // upward 108; falling or jumping doubles speed with 216;
                                        // rolling down gives 5/2 speed with 270, rolling up 3/2
                                        // with 162; other phases get no forward speed and 108.
                                        // Speed 32 rolling down gives 80 forward.
                                        int launch = DIR_SIGN[this.state[9]] * this.speed;
                                        int upward = 108;
                                        switch (this.state[10]) {
                                            case 2:
                                                break;
                                            case 5:
                                            case 7:
                                            case 10:
                                                launch <<= 1;
                                                upward = 216;
                                                break;
                                            case 14:
                                                if (this.position[4] > 0) {
                                                    launch = (launch * 5) / 2;
                                                    upward = 270;
                                                    break;
                                                } else {
                                                    launch = (launch * 3) / 2;
                                                    upward = 162;
                                                    break;
                                                }
                                            default:
                                                launch = 0;
                                                break;
                                        }
                                        // The springboard animates in direction 0 or 1 by the
                                        // launch sign, or 2 for straight up.
                                        int dir = 2;
                                        if (launch > 0) {
                                            dir = 0;
                                        } else if (launch < 0) {
                                            dir = 1;
                                        }
                                        GameScreen.playSound(this, 13, 1, true);
                                        other.setState(dir, 1);
                                        // A rolling sprite keeps phase 14; others enter the jump
                                        // phase 7.
                                        jumpImpulse(launch, upward, this.state[10] != 14);
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (dy < 0 && dyOther < 0) {
                        // Moving up into a sprite above hits it, then stops with the box top
                        // against its bottom.
                        if (!(power <= 0 || (x == this.position[0] && y == this.position[1]))) {
                            other.resolveHit(power, this);
                        }
                        if (!other.isOutOfPlay()) {
                            collision |= 128 | (other.id << 16);
                            y = (other.position[1] + other.hitBox[3]) - this.hitBox[1];
                        }
                    }
                } else if (dx >= 0 && dxOther > 0) {
                    if (!(dx == 0 || power <= 0 || (x == this.position[0] && y == this.position[1]))) {
                        other.resolveHit(power, this);
                    }
                    // Side contact counts only when the other sprite's y is less than footOffset
                    // below this sprite's y.
                    if (!other.isOutOfPlay() && dyOther < this.footOffset) {
                        collision |= 16 | (other.id << 24);
                        x = (other.position[0] + other.hitBox[0]) - this.hitBox[2];
                    }
                } else if (dx < 0 && dxOther < 0) {
                    if (!(dx == 0 || power <= 0 || (x == this.position[0] && y == this.position[1]))) {
                        other.resolveHit(power, this);
                    }
                    if (!other.isOutOfPlay() && dyOther < this.footOffset) {
                        collision |= 64 | (other.id << 24);
                        x = (other.position[0] + other.hitBox[2]) - this.hitBox[0];
                    }
                }
            }
        }
        // A carried sprite is placed by its carrier, so it does not move here, but the flags are
        // still returned.
        if (!this.carrying) {
            moveTo(x, y);
        }
        return collision;
    }

    /**
     * Tests a cell. With bounds null it answers whether the cell blocks; with bounds it asks for a
     * graspable edge and fills bounds[0] with the y to hang at and bounds[1] with the x beside it.
     */
    private boolean isBlocked(int x, int y, int[] bounds) {
        int cell = this.world.getCellBits(x, y, 0);
        // Codes above 17 and code 10 block plain tests but are never grasped.
        if (cell > 17 || cell == 10) {
            if (bounds != null) {
                return false;
            }
            return true;
        } else if (cell != 0) {
            if (bounds != null) {
                // Row top plus footOffset: row 5, cell height 24, footOffset 160 gives (5*24)<<4 +
                // 160 = 2080.
                bounds[0] = (y * this.world.tileInfo[8] << 4) + this.footOffset;
                // The hang x is against the near side of the cell: its left edge minus the right
                // box edge when facing 0, its right edge minus the left box edge when facing 1.
                if (this.state[9] == 0) {
                    bounds[1] = ((this.world.tileInfo[6] * x) << 4) - this.hitBox[2];
                } else {
                    bounds[1] = ((this.world.tileInfo[6] * (x + 1)) << 4) - this.hitBox[0];
                }
            }
            return true;
        } else {
            // An open cell can still be blocked by a sprite marked in layer 2; the hero never
            // counts.
            int occupant = this.world.getCellBits(x, y, 2);
            if (occupant == 0) {
                return false;
            }
            Sprite object = this.world.spriteAt(occupant - 1);
            if (object == null || object.kind == 0) {
                return false;
            }
            if (bounds == null) {
                return true;
            }
            // Only kinds 4 and 6 can be grasped, at their box top.
            if (object.kind != 4 && object.kind != 6) {
                return false;
            }
            bounds[0] = object.position[1] + object.hitBox[1] + this.footOffset;
            if (this.state[9] == 0) {
                bounds[1] = (object.position[0] + object.hitBox[0]) - this.hitBox[2];
            } else {
                bounds[1] = (object.position[0] + object.hitBox[2]) - this.hitBox[0];
            }
            return true;
        }
    }

    /**
     * Sets position and cell, updating each axis only when it changed, keeps the layer 2 mark
     * current for kinds usesGravity lists, then moves the camera for the hero or refreshes
     * visibility for others.
     */
    final void moveTo(int x, int y) {
        int px = x;
        int py = y;
        short[] g = this.world.pixelToTile((8 + x) >> 4, (8 + y) >> 4, null);
        // The old mark must be cleared while state[0] and state[1] still name the old cell.
        if (usesGravity()) {
            this.world.setCellBits(this.state[0], this.state[1], 2, 0);
        }
        if (px != this.position[0]) {
            this.position[0] = (short) px;
            this.state[0] = (byte) g[0];
        }
        if (py != this.position[1]) {
            this.position[1] = (short) py;
            this.state[1] = (byte) g[1];
        }
        if (usesGravity()) {
            this.world.setCellBits(this.state[0], this.state[1], 2, this.id + 1);
        }
        if (this.kind == (byte) 0) {
            this.world.centerOn(this.position[0], this.position[1], false, false);
        } else {
            updateInView(this.world.clipRect);
        }
    }

    /**
     * Kinds 2-8, 14, 15 and 23 keep a layer 2 mark while moving.
     */
    private boolean usesGravity() {
        if ((this.kind >= 2 && this.kind <= 8) || this.kind == 14 || this.kind == 15 || this.kind == 23) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the column beside the sprite on side from row offset scanLimit to range and returns
     * the first blocking offset, range+1 if none blocks, or -10 when that column is off the grid.
     * Negative offsets get the plain test; the others may fill hint.
     */
    private int scanDirection(int side, int[] hint, int scanLimit, int range) {
        int scanPosX;
        if ((scanPosX = this.state[0] + DIR_SIGN[side]) >= 0 && scanPosX < this.world.grid[0].length) {
            for (int i2 = scanLimit; i2 <= range; i2++) {
                if (isBlocked(scanPosX, this.state[1] + i2, i2 < 0 ? null : hint)) {
                    return i2;
                }
            }
            return range + 1;
        }
        return -10;
    }

    /**
     * Grabs the ledge in front. It needs a row above, vy below 320, an empty current cell, an open
     * cell above the ledge and above the hero, and a graspable current-row cell in front; on
     * success the hero hangs there in phase 8 with state[4] 0.
     */
    private boolean tryClimb() {
        if (this.state[1] <= 0 || this.position[4] >= 320) {
            return false;
        }
        if (this.world.getCellBits(this.state[0], this.state[1], 0) > 0) {
            return false;
        }
        int[] ledge = new int[2];
        // Offset -1 must stay open and offset 0 must be graspable; any other result means no
        // ledge.
        if (scanDirection(this.state[9], ledge, -1, 0) != 0) {
            return false;
        }
        if (isBlocked(this.state[0], this.state[1] - 1, null)) {
            return false;
        }
        moveTo(ledge[1], ledge[0]);
        this.state[4] = (byte) 0;
        setState(this.state[9], 8);
        // A sprite marked in the front cell becomes the platform link.
        int partner = this.world.getCellBits(this.state[0] + DIR_SIGN[this.state[9]], this.state[1], 2);
        if (partner > 0) {
            linkPlatform(this.world.spriteAt(partner - 1));
        }
        return true;
    }

    /**
     * Starts a fall when the floor under the feet is lower than the current y and returns true;
     * otherwise kind 3 switches to phase 14.
     */
    private boolean tryLand() {
        int ground = getFootY() - this.footOffset;
        if (ground - this.position[1] > 0) {
            this.state[4] = (byte) 1;
            setVelocity(0, 0);
            setState(this.state[9], 5);
            return true;
        }
        if (this.kind == (byte) 3) {
            setState(this.state[9], 14);
        }
        return false;
    }

    /**
     * Tests whether object overlaps this sprite and applies touch effects. A positive insetX widens
     * the horizontal test on the left and a negative one on the right; insetY does the same above
     * and below. Returns true for a blocking overlap. Pickups and triggers return false even when
     * touched.
     */
    final boolean collideWith(Sprite object, int insetX, int insetY) {
        // Frameless triggers react only to the hero, only with a payload, only while active, and
        // only when it is in the same cell.
        if (this.frames == null) {
            if (object.kind != 0) {
                return false;
            }
            if (this.state[8] < (byte) 0) {
                return false;
            }
            if (this.state[10] != (byte) 0) {
                return false;
            }
            if (Math.abs(this.state[0] - object.state[0]) < 1 && Math.abs(this.state[1] - object.state[1]) < 1) {
                int[] list = this.world.extraInts[this.state[8]];
                // The top byte of the list's first entry picks the action: 10 shows the trigger's
                // text at the listed cell with a camera pan there and back, 11 moves the hero's
                // respawn cell here; both deactivate the trigger.
                switch (list[0] >>> 24) {
                    case 10:
                        int tx = (list[0] >> 8) & 255;
                        int ty = list[0] & 255;
                        short[] pos = this.world.tileToPixel(tx, ty, null, true);
                        short px = pos[0];
                        short py = pos[1];
                        this.world.moveCamera(object.position[0], object.position[1], pos[0], pos[1]);
                        this.world.showMessage(this.world.texts[this.state[8]][0], px, py - 128, 50, true);
                        this.world.moveCamera(px, py, object.position[0], object.position[1]);
                        this.state[10] = (byte) -1;
                        break;
                    case 11:
                        if (this.state[10] == (byte) 0) {
                            object.state[2] = this.state[0];
                            object.state[3] = this.state[1];
                            this.state[10] = (byte) -1;
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        // Sprite checks apply to active kinds up to 8 and from 14.
        if (this.state[10] > (byte) -1 && (this.kind <= 8 || this.kind >= 14)) {
            // Kind 8 never touches a rolling sprite.
            if (object.isRolling() && this.kind == 8) {
                return false;
            }
            int dx = object.position[0] - this.position[0];
            // Limits on the x offset: this box -160..160 and object box -128..128 give -288 < dx <
            // 288, and insetX 32 lowers the lower limit to -320.
            int maxDx = this.hitBox[2] - object.hitBox[0];
            int minDx = this.hitBox[0] - object.hitBox[2];
            if (insetX > 0) {
                minDx -= insetX;
            } else {
                maxDx -= insetX;
            }
            if (dx >= maxDx) {
                return false;
            }
            if (dx <= minDx) {
                return false;
            }
            int dy = object.position[1] - this.position[1];
            int maxDy = this.hitBox[3] - object.hitBox[1];
            int minDy = this.hitBox[1] - object.hitBox[3];
            // The hero against a kind 13 in phase 1 raises the lower limit on the y offset by 96,
            // narrowing the test on that side.
            if (this.kind == (byte) 0 && object.kind == 13 && object.state[10] == (byte) 1) {
                minDy += 96;
            }
            if (insetY > 0) {
                minDy -= insetY;
            } else {
                maxDy -= insetY;
            }
            if (dy > maxDy) {
                return false;
            }
            if (dy < minDy) {
                return false;
            }
            // Any overlap with a non-hero is reported as blocking without effects.
            if (object.kind != (byte) 0) {
                return true;
            }
            // A hero drawn as the overlay (hidden) touches nothing.
            if (object.hidden) {
                return false;
            }
            switch (this.kind) {
                case (byte) 3:
                    // Kind 3 makes this cell the hero's respawn point and goes inactive.
                    object.state[2] = this.state[0];
                    object.state[3] = this.state[1];
                    this.state[10] = (byte) -1;
                    setState(0, -1);
                    break;
                case (byte) 7:
                case (byte) 24:
                case (byte) 25:
                    // Collection happens once, moving the pickup to phase 1 for its popup.
                    if (this.state[10] == (byte) 0) {
                        switch (this.kind) {
                            case (byte) 7:
                                GameScreen.playSound(this, 6, 1, true);
                                this.world.stats[4] = this.world.stats[4] + 10;
                                break;
                            case (byte) 24:
                                GameScreen.playSound(this, 4, 1, true);
                                // Kind 24 adds a life, capped at lives[2].
                                object.lives[0] = (byte) (object.lives[0] + 1);
                                object.lives[0] = (byte) GameBoard.clamp(object.lives[0], 0, object.lives[2]);
                                break;
                            case (byte) 25:
                                GameScreen.playSound(this, 2, 1, true);
                                object.state[14] = (byte) (object.state[14] + 50);
                                // byte overflow wraps to a negative value
                                if (object.state[14] <= (byte) 0) {
                                    object.state[14] = (byte) 100;
                                }
                                object.state[14] = (byte) GameBoard.clamp(object.state[14], 0, 100);
                                break;
                            default:
                                break;
                        }
                        this.state[10] = (byte) 1;
                        this.state[4] = (byte) 0;
                    }
                    return false;
                case (byte) 22:
                    if (this.state[10] == (byte) 2) {
                        return false;
                    }
                    // Kind 22 in phase 2 is harmless; from frame 2 on in its other phases it hits
                    // a hero with health left with 1000.
                    if (this.state[6] >= (byte) 2 && object.state[14] > (byte) 0) {
                        object.resolveHit(1000, this);
                    }
                    break;
                case (byte) 23:
                    // Kind 23 catches a rolling hero that is not carried: at frame 0 one facing 1
                    // to its right, at the last frame one facing 0 to its left.
                    if (!object.carrying && object.state[10] == (byte) 14) {
                        object.carrying = false;
                        if (this.state[6] == (byte) 0) {
                            if (object.state[9] == (byte) 1 && object.position[0] > this.position[0]) {
                                object.carrying = true;
                            }
                        } else if (this.state[6] == this.frames[this.state[7]].length - 1 && object.position[0] < this.position[0] && object.state[9] == (byte) 0) {
                            object.carrying = true;
                        }
                        if (object.carrying) {
                            // The caught hero records the carrier, snaps to its position and
                            // stops.
                            object.state[11] = this.id;
                            object.moveTo(this.position[0], this.position[1]);
                            object.setVelocity(0, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the floor y under the sprite: a linked platform's top, fixed heights in some cells
     * while rolling, a block's top for a running hero, otherwise the tile floor.
     */
    private int getFootY() {
        short x = this.position[0];
        boolean rolling = isRolling();
        if (this.state[12] >= 0) {
            Sprite platform = this.world.spriteAt(this.state[12]);
            if (x > platform.position[0] + platform.hitBox[0] && x < platform.position[0] + platform.hitBox[2]) {
                return platform.position[1] + platform.hitBox[1];
            }
            // Off the platform's edge and not running, the floor is searched one speed step
            // further out on that side.
            if (this.state[10] != 2) {
                int offset = x - platform.position[0];
                int probeX = x + this.speed * offset / Math.abs(offset);
                return this.world.findFloor((probeX + 8 >> 4) / this.world.tileInfo[6], this.state[1], probeX, 2, this.position[1], rolling, 0);
            }
        }
        if (rolling) {
            switch (this.world.getCellBits(this.state[0], this.state[1], 0) - 1) {
                case 12:
                case 13:
                case 14:
                case 19:
                case 21:
                    // These cells hold a rolling sprite 2 pixels above the cell bottom: row 3 with
                    // height 24 gives (4*24 - 2)<<4 = 1504.
                    return (this.state[1] + 1) * this.world.tileInfo[8] - 2 << 4;
                default:
                    break;
            }
        }
        int below;
        Sprite support;
        // A running hero over a kind 4 or 6 marked in the cell below uses that sprite's top.
        if (this.kind == 0 && this.state[10] == 2 && (below = this.world.getCellBits(this.state[0], this.state[1] + 1, 2) - 1) >= 0 && (support = this.world.spriteAt(below)) != null
                && (support.kind == 4 || support.kind == 6)) {
            return support.position[1] + support.hitBox[1];
        }
        return this.world.findFloor(this.state[0], this.state[1], x, 2, this.position[1], rolling, 0);
    }

    /**
     * Moves by dx through probeMove, then follows the floor, and returns the x distance actually
     * moved; continuous is set by sliding kind 4.
     */
    private int moveHorizontal(int dx, boolean continuous) {
        // A sprite carrying a rider does not move on ordinary steps.
        if (!continuous && this.state[13] >= (byte) 0) {
            return 0;
        }
        int above;
        Sprite s;
        // Kind 4 does not move while another kind 4 rests on it.
        if (this.kind == (byte) 4 && !continuous && (above = this.world.getCellBits(this.state[0], this.state[1] - 1, 2)) != 0 && (s = this.world.spriteAt(above - 1)) != null && s.kind == (byte) 4) {
            return 0;
        }
        short startX = this.position[0];
        int collision = probeMove(dx, 0, 0);
        if (this.kind == (byte) 0) {
            // For the hero, a tile wall starts the wind-up (phase 3) with state[4] 0, so it does
            // not advance to pushing.
            if ((collision & 1) != 0 || (collision & 4) != 0) {
                this.state[4] = (byte) 0;
                setState(this.state[9], 3);
            }
            Sprite block;
            // Touching an idle kind 3 or 4, with the hero's vx less than 192 above the block's,
            // turns the block to the hero's facing and links it in state[11] with state[4] 1, so
            // the wind-up becomes a push.
            if (((collision & 16) != 0 || (collision & 64) != 0) && (block = this.world.spriteAt(collision >>> 24)) != null && (block.kind == (byte) 3 || block.kind == (byte) 4)
                    && this.position[3] - block.position[3] < 192 && block.state[10] == (byte) 0) {
                block.state[9] = this.state[9];
                this.state[4] = (byte) 1;
                setState(this.state[9], 3);
                this.state[11] = block.id;
            }
        }
        int newY = getFootY() - this.footOffset;
        int disparity = newY - this.position[1];
        // A floor more than half a cell away starts a fall with state[4] 0: with cell height 24
        // the limit is 24<<3 = 192 units.
        if (Math.abs(disparity) > (this.world.tileInfo[8] << 3)) {
            this.state[4] = (byte) 0;
            setState(this.state[9], 5);
        } else if (disparity != 0) {
            // Smaller differences are followed, except that kind 4 goes back to its starting x
            // instead.
            if (this.kind == (byte) 4) {
                moveTo(startX, this.position[1]);
            } else {
                moveTo(this.position[0], newY);
            }
        }
        return this.position[0] - startX;
    }

    /**
     * Starts a jump. A reachable ledge is grabbed instead, with state[4] 2 so phase 8 climbs on at
     * its first frame step; otherwise vx = forward and vy = -upward, entering phase 7 when
     * grounded is set.
     */
    private void jumpImpulse(int forward, int upward, boolean grounded) {
        this.world.engine.resetInput();
        if (tryClimb()) {
            this.state[4] = (byte) 2;
            return;
        }
        setVelocity(forward, -upward);
        if (grounded) {
            setState(this.state[9], 7);
        }
        this.state[4] = (byte) 0;
    }

    // a collision flag counts either from the tile bits (0-3) or the sprite bits (4-7)
    private static boolean hasFlag(int a, int b) {
        // b 1, for instance, is true for either 2 (tile floor) or 32 (sprite below).
        if (((a >> b) & 1) != 0 || ((a >> (b + 4)) & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * One rolling tick: the move is made, then tube cells, walls, sprites, slopes and ground
     * adjust the velocity before the spin animation advances.
     */
    private void updateRoll() {
        int ratio;
        int facing;
        if (this.position[4] != (short) 0) {
            // ratio = |10*vx/vy|, 100 when vy is 0; vx 48 and vy 160 give 3.
            ratio = Math.abs((this.position[3] * 10) / this.position[4]);
        } else {
            ratio = 100;
        }
        // While the effect countdown runs a jump command is forced, which unrolls the hero unless
        // it is in cells 12-21.
        if ((this.state[16] & 255) > 0) {
            applyCommand(-1, 0);
        }
        // applyCommand above can end rolling, so the rest runs only while still in phase 14.
        if (this.state[10] != 14) {
            return;
        }
        int collision = 0;
        if (this.position[3] != 0 || this.position[4] != 0) {
            collision = probeMove(this.position[3], this.position[4], 0);
        }
        int cell = this.world.getCellBits(this.state[0], this.state[1], 0) - 1;
        // state[4] cycles 0 to 99 and drives the overlay frame in paint.
        if (this.state[4] + 1 < 100) {
            this.state[4] = (byte) (this.state[4] + 1);
        } else {
            this.state[4] = (byte) 0;
        }
        switch (cell) {
            // Cells 12-14 zero vy and centre y on the row: row 3 gives (72+12)<<4 = 1344.
            case 12:
            case 13:
            case 14:
                setVelocity(this.position[3], 0);
                moveTo(this.position[0], (this.state[1] * 24) + 12 << 4);
                break;
            // Cells 15-17 zero vx and centre x on the column.
            case 15:
            case 16:
            case 17:
                setVelocity(0, this.position[4]);
                moveTo((this.state[0] * 24) + 12 << 4, this.position[1]);
                break;
            // Cells 18-21 centre x once the sprite is moving down faster than 16 and sideways
            // slower than 16.
            case 18:
            case 19:
            case 20:
            case 21:
                if (this.position[4] > 16 && Math.abs(this.position[3]) < 16) {
                    this.position[0] = (short) ((this.state[0] * 24) + 12 << 4);
                }
                break;
            default:
                break;
        }
        // A wall hit in cells 18 and 20 turns horizontal speed into downward speed, and in 19 and
        // 21 into upward speed.
        if ((collision & 1) != 0 || (collision & 4) != 0) {
            switch (cell) {
                case 18:
                case 20:
                    setVelocity(this.position[3], Math.abs(this.position[3]));
                    setVelocity(0, this.position[4]);
                    break;
                case 19:
                case 21:
                    setVelocity(this.position[3], -Math.abs(this.position[3]));
                    setVelocity(0, this.position[4]);
                    break;
                default:
                    // Elsewhere a slope ahead deflects steep impacts (ratio 24 or more): vy =
                    // -0.446*vx, then vx = 0.895*vx, so vx 100 becomes vx 89 and vy -44. With no
                    // slope the hero bounces back at half speed.
                    switch (checkSupport(this.position[3] > 0 ? 0 : 1)) {
                        case 1:
                        case 2:
                            if (ratio >= 24) {
                                setVelocity(this.position[3], (-this.position[3] * 446) / 1000);
                                setVelocity((this.position[3] * 895) / 1000, this.position[4]);
                            }
                            break;
                        default:
                            if (this.kind == (byte) 0) {
                                setVelocity((-this.position[3]) >> 1, this.position[4]);
                            }
                            break;
                    }
                    break;
            }
        }
        // On floor or ceiling contact, cells 18 and 19 turn vertical speed into leftward and 20
        // and 21 into rightward; elsewhere the hero stops vertically and other rollers take a 100
        // hit.
        if ((collision & 2) != 0 || (collision & 8) != 0) {
            switch (cell) {
                case 18:
                case 19:
                    setVelocity(-Math.abs(this.position[4]), 0);
                    break;
                case 20:
                case 21:
                    setVelocity(Math.abs(this.position[4]), 0);
                    break;
                default:
                    if (this.kind == (byte) 0) {
                        setVelocity(this.position[3], 0);
                        break;
                    } else {
                        resolveHit(100, this);
                        break;
                    }
            }
        }
        // Running into a sprite sideways hits it with |vx|: unaffected bounces straight back, a
        // push rebounds at 16, damage keeps a quarter speed if the target left play or bounces at
        // half otherwise, and a refusal (-1) ends the tick at once.
        if ((collision & 16) != 0 || (collision & 64) != 0) {
            Sprite hit = this.world.spriteAt(collision >>> 24);
            switch (hit.resolveHit(Math.abs(this.position[3]), this)) {
                case 0:
                    setVelocity(-this.position[3], this.position[4]);
                    break;
                case 1:
                    setVelocity(this.position[3] > 0 ? -16 : 16, this.position[4]);
                    break;
                case 2:
                    if (hit.isOutOfPlay()) {
                        setVelocity(this.position[3] >> 2, this.position[4]);
                        break;
                    } else {
                        setVelocity((-this.position[3]) >> 1, this.position[4]);
                        break;
                    }
                default:
                    return;
            }
            // A rolling non-hero also takes 100 itself.
            if (this.kind != (byte) 0) {
                resolveHit(100, this);
            }
        }
        // Sprite contact above or below is handled only over an empty cell, in the same way with
        // |vy|.
        if (((collision & 32) != 0 || (collision & 128) != 0) && cell < 0) {
            Sprite hit2 = this.world.spriteAt((collision >> 16) & 255);
            switch (hit2.resolveHit(Math.abs(this.position[4]), this)) {
                case 0:
                    setVelocity(this.position[3], -this.position[4]);
                    break;
                case 1:
                    setVelocity(this.position[3], 0);
                    break;
                case 2:
                    if (hit2.isOutOfPlay()) {
                        setVelocity(this.position[3], this.position[4] >> 2);
                        break;
                    } else {
                        setVelocity(this.position[3], (-this.position[4]) >> 1);
                        break;
                    }
                default:
                    break;
            }
            if (this.kind != (byte) 0) {
                resolveHit(100, this);
            }
        }
        // Gap between the floor and the rolling box; more than 16 (1 pixel) counts as airborne.
        int heightDiff = getFootY() - this.hitBox[2] - this.position[1];
        if (heightDiff > 16) {
            int side = checkSupport(2);
            // A drop of 48 or less onto slope kind 1 or 2 at a ratio below 21 snaps down to 16
            // above it and rolls along: 9 added to or taken from vx, vy half of vx with the
            // slope's sign, spin from |vx|.
            if (heightDiff <= 48 && ratio < 21 && (side == 1 || side == 2)) {
                moveTo(this.position[0], (this.position[1] + heightDiff) - 16);
                if (side == 1) {
                    setVelocity(this.position[3] + 9, this.position[4]);
                    setVelocity(this.position[3], this.position[3] >> 1);
                } else {
                    setVelocity(this.position[3] - 9, this.position[4]);
                    setVelocity(this.position[3], -(this.position[3] >> 1));
                }
                this.position[2] = (short) Math.abs(this.position[3]);
            } else if (cell < 12 || cell > 14) {
                // Otherwise gravity adds 16, except in cells 12-14.
                setVelocity(this.position[3], this.position[4] + 16);
            }
        } else {
            // On the ground, slope kind 1 adds 9 to vx and kind 2 takes 9 off; flat ground zeroes
            // vy unless in cells 12-21 or moving up, and spin follows |vx|.
            switch (checkSupport(2)) {
                case 1:
                    setVelocity(this.position[3] + 9, this.position[4]);
                    setVelocity(this.position[3], this.position[3] >> 1);
                    this.position[2] = (short) Math.abs(this.position[3]);
                    break;
                case 2:
                    setVelocity(this.position[3] - 9, this.position[4]);
                    setVelocity(this.position[3], -(this.position[3] >> 1));
                    this.position[2] = (short) Math.abs(this.position[3]);
                    break;
                default:
                    if ((cell >= 12 && cell <= 21) || this.position[4] < (short) 0) {
                        break;
                    }
                    setVelocity(this.position[3], 0);
                    this.position[2] = (short) Math.abs(this.position[3]);
                    break;
            }
        }
        if (this.position[3] != (short) 0) {
            if (this.position[3] > (short) 0) {
                facing = 0;
            } else {
                facing = 1;
            }
            // Reversing switches rows and mirrors the phase (1023 - phase) so the spin continues
            // from the matching frame.
            if (facing != this.state[9]) {
                setState(facing, 14);
                this.position[5] = (short) (1023 - this.position[5]);
            }
        }
        // position[5] is the rolling phase (0-1023) that selects the animation frame
        if (this.position[2] != (short) 0) {
            // The spin speed in position[2] advances the phase, and frame = phase*length/1024, so
            // phase 600 on an 8-frame row gives frame 4.
            int phase = (this.position[5] + this.position[2]) % 1024;
            this.position[5] = (short) phase;
            int length = this.frames[this.state[7]].length;
            this.state[6] = (byte) (phase * length / 1024);
        }
        this.world.dirtyFlags |= 1;
    }

    /**
     * Support kind from tileKind: the current cell first, then for side 0 or 1 the cell beside and
     * the one diagonally below it, for side 2 the cell below, otherwise the cell above.
     */
    private int checkSupport(int side) {
        byte tx = this.state[0];
        byte ty = this.state[1];
        int a = tileKind(tx, ty);
        if (a != 0) {
            return a;
        }
        switch (side) {
            case 0:
                int a2 = tileKind(tx + 1, ty);
                if (a2 == 0) {
                    return tileKind(tx + 1, ty + 1);
                }
                return a2;
            case 1:
                int a3 = tileKind(tx - 1, ty);
                if (a3 == 0) {
                    return tileKind(tx - 1, ty + 1);
                }
                return a3;
            case 2:
                return tileKind(tx, ty + 1);
            default:
                return tileKind(tx, ty - 1);
        }
    }

    /**
     * Groups cell codes after the -1 shift: 12-14 give 4, 15-17 give 5, 18-21 give 3, 22 and 24-26
     * give 2, 23 and 27-29 give 1, and anything else 0. updateRoll treats 1 and 2 as slopes.
     */
    private int tileKind(int x, int y) {
        switch (this.world.getCellBits(x, y, 0) - 1) {
            case 12:
            case 13:
            case 14:
                return 4;
            case 15:
            case 16:
            case 17:
                return 5;
            case 18:
            case 19:
            case 20:
            case 21:
                return 3;
            case 22:
            case 24:
            case 25:
            case 26:
                return 2;
            case 23:
            case 27:
            case 28:
            case 29:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Integer square root by bisection between lo and hi; for 1600 the midpoints tested are 800,
     * 400, 200, 100, 50, 25, 37, 43, 40 and 41, and the result is 40.
     */
    private static int isqrt(int value) {
        int lo = 0;
        int hi = value;
        int mid = value >> 1;
        while (hi - lo > 1) {
            if (mid * mid > value) {
                hi = mid;
                mid = (hi + lo) >> 1;
            } else {
                lo = mid;
                mid = (mid + hi) >> 1;
            }
        }
        return mid;
    }

    private void setVelocity(int vx, int vy) {
        this.position[3] = (short) vx;
        this.position[4] = (short) vy;
    }

    /**
     * Draws the current frame at the given screen coordinates, ignoring position and the viewport.
     */
    final void paintFrame(Graphics g, short[] clip, int sx, int sy) {
        this.world.engine.drawSpriteGroup(g, this.frames[this.state[7]], sx, sy, this.state[6], -1, clip);
    }

    /**
     * Applies the input command to the hero after its phase step. cmd 0 means no input and ends
     * held actions. -4 and -3 face or move towards facing 0 and 1, -1 jumps, -2 goes down, and -5,
     * -6 and key 3 all trigger the action.
     */
    private void applyCommand(int cmd, int frameResult) {
        // No input: running stops on a frame step, pushing or wind-up drops the block link and
        // idles, and a shimmy settles into hanging on a frame step.
        if (cmd == 0) {
            switch (this.state[10]) {
                case 2:
                    if (frameResult != 2 && frameResult != 3) {
                        return;
                    }
                    GameScreen.playSound(this, -1, 0, true);
                    setState(this.state[9], 0);
                    return;
                case 3:
                    this.state[11] = (byte) -1;
                    setState(this.state[9], 0);
                    return;
                case 4:
                    this.state[11] = (byte) -1;
                    setState(this.state[9], 0);
                    break;
                case 5:
                    // A fall started by stepping off an edge (state[4] 0) moves the hero back by
                    // its speed once and sets state[4] = 2, so updateFall skips the ledge shift.
                    if (this.state[4] <= (byte) 0) {
                        moveTo(this.position[0] - (DIR_SIGN[this.state[9]] * this.speed), this.position[1]);
                        this.state[4] = (byte) 2;
                        return;
                    }
                    return;
                case 12:
                    if (frameResult != 2 && frameResult != 3) {
                        return;
                    }
                    setState(this.state[9], 11);
                    return;
                default:
                    break;
            }
            return;
        }
        // While carried, only the action keys get through.
        if (this.carrying && cmd != Canvas.KEY_NUM3 && cmd != -6 && cmd != -5) {
            return;
        }
        switch (this.state[10]) {
            case 0:
            case 1:
                switch (cmd) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM3:
                        // Action while idle first tries to drop a bomb, entering the throw phase 6
                        // if dropBomb allows it.
                        if (this.world.dropBomb(this.state[9] == (byte) 0 ? this.position[0] + this.hitBox[2] - 32 : this.position[0] + this.hitBox[0] + 32, this.position[1], this.state[9], false)) {
                            setState(this.state[9], 6);
                            return;
                        }
                        // Otherwise sprites four speed steps ahead are checked for a switch (kind
                        // 8) or a kind 22.
                        Vector others = this.world.spritesNear(this, DIR_SIGN[this.state[9]] * this.speed << 2, 0);
                        for (int i = 0; i < others.size(); i++) {
                            Sprite object = (Sprite) others.elementAt(i);
                            boolean handled;
                            if (object.kind == 8) {
                                // a switch toggles every sprite bound to the same trigger
                                byte trigger = object.state[8];
                                if (trigger >= (byte) 0) {
                                    // Every sprite whose payload equals the switch list's first
                                    // entry is toggled: one not in phase 1 starts with a 12-tick
                                    // pause, one in phase 1 stops.
                                    int signature = object.world.extraInts[trigger][0];
                                    for (int j = 0; j < object.world.sprites.size(); j++) {
                                        Sprite lift = (Sprite) object.world.sprites.elementAt(j);
                                        boolean matched;
                                        if (lift.state[8] != signature) {
                                            matched = false;
                                        } else {
                                            if (lift.state[10] != (byte) 1) {
                                                lift.state[4] = (byte) 0;
                                                lift.setState(0, 1);
                                                lift.state[6] = (byte) 12;
                                            } else {
                                                lift.setState(0, 0);
                                            }
                                            matched = true;
                                        }
                                        if (matched) {
                                            // The hero remembers the last matching sprite and
                                            // enters phase 18, whose end pans the camera to it.
                                            this.state[11] = lift.id;
                                            setState(this.state[9], 18);
                                        }
                                    }
                                    // The switch flips its own phase between 0 and 1.
                                    object.setState(0, 1 - object.state[10]);
                                }
                                handled = true;
                            } else if (this.kind == 0 && object.kind == 22) {
                                // A kind 22 not in phase 1, or already at frame 2 or later, hits
                                // the hero with 1000; otherwise it moves to phase 2, which
                                // collideWith treats as harmless.
                                if (object.state[10] != (byte) 1 || this.state[10] == 17 || object.state[6] >= (byte) 2) {
                                    resolveHit(1000, object);
                                } else {
                                    object.setState(object.state[9], 2);
                                }
                                handled = true;
                            } else {
                                handled = false;
                            }
                            if (handled) {
                                this.world.engine.resetInput();
                                setState(this.state[9], 18);
                                return;
                            }
                        }
                        // With nothing to act on, the one-shot idle variant plays.
                        setState(this.state[9], 1);
                        return;
                    case -2:
                        // Down: when the column behind is open for three rows (scan result 3), the
                        // hero centres on its cell, or on its platform's x, and climbs down (phase
                        // 16); otherwise it starts rolling in unless the effect countdown runs.
                        if (scanDirection(1 - this.state[9], null, 0, 2) > 2) {
                            short[] coord = this.world.tileToPixel(this.state[0], this.state[1], null, true);
                            if (this.state[12] >= (byte) 0) {
                                Sprite platform = this.world.spriteAt(this.state[12]);
                                coord[0] = platform.position[0];
                            }
                            moveTo(coord[0], this.position[1]);
                            setState(this.state[9], 16);
                            this.state[4] = (byte) 0;
                        } else if (this.state[16] == (byte) 0) {
                            setVelocity(0, 0);
                            setState(this.state[9], 13);
                        }
                        this.world.engine.resetInput();
                        break;
                    case -1:
                        // A jump carries speed forward only with run-up left in position[2], which
                        // is then cleared.
                        jumpImpulse(this.position[2] > 0 ? this.speed * DIR_SIGN[this.state[9]] : 0, 108, true);
                        this.position[2] = (short) 0;
                        return;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
                break;
            // In the air, left and right only turn the hero.
            case 7:
                switch (cmd) {
                    case -4:
                        if (this.state[9] != 0) {
                            setState(0, 7);
                            break;
                        }
                        return;
                    case -3:
                        if (this.state[9] != 1) {
                            setState(1, 7);
                            return;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 8:
                // Hanging after a grab: down drops with the re-grab delay, jump climbs by moving
                // 384 units forward and up.
                switch (cmd) {
                    case -2:
                        setState(this.state[9], 7);
                        this.state[4] = (byte) 1;
                        setVelocity(0, 0);
                        break;
                    case -1:
                        moveTo(this.position[0] + (DIR_SIGN[this.state[9]] * 384), this.position[1] - 384);
                        setState(this.state[9], 9);
                        break;
                    default:
                        break;
                }
                this.world.engine.resetInput();
                return;
            case 14: {
                // In cells 12-21 the roll ignores input.
                int cell = this.world.getCellBits(this.state[0], this.state[1], 0) - 1;
                if (cell >= 12 && cell <= 21) {
                    return;
                }
                switch (cmd) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM3:
                        if (this.carrying) {
                            GameScreen.playSound(this, 7, 1, true);
                            Sprite carrier = this.world.spriteAt(this.state[11]);
                            int frameCount = carrier.frames[carrier.state[7]].length;
                            carrier.setState(carrier.state[9], 1);
                            // release angle follows the carrier's swing frame
                            int theta = (180 / (frameCount - 1)) * carrier.state[6];
                            this.position[3] = (short) (216 * this.world.cosScaled(theta) / 100000);
                            this.position[4] = (short) (-216 * this.world.sinScaled(theta) / 100000);
                            this.state[11] = (byte) -1;
                            this.carrying = false;
                            return;
                        }
                        return;
                    case -1:
                        // Jump out of a roll: if the floor-based y is at or above the current y
                        // the hero is lifted to it and stands up (phase 15), otherwise it leaves
                        // in the air (phase 7).
                        int depth = getFootY() - this.hitBox[3];
                        if (depth <= this.position[1]) {
                            moveTo(this.position[0], depth);
                            setState(this.state[9], 15);
                        } else {
                            setState(this.state[9], 7);
                        }
                        this.world.engine.resetInput();
                        this.position[2] = (short) 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                return;
        }
        // Phases 0-4, 11 and 12 reach here: left and right set dir, down drops from a ledge, and
        // jump works only while running.
        int dir = -1;
        switch (cmd) {
            case -4:
                dir = 0;
                break;
            case -3:
                dir = 1;
                break;
            case -2:
                // Down while hanging (11) or shimmying (12) drops into phase 7 with zero velocity.
                switch (this.state[10]) {
                    case 11:
                    case 12:
                        setState(this.state[9], 7);
                        setVelocity(0, 0);
                        this.state[4] = (byte) 0;
                        this.world.engine.resetInput();
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                if (this.state[10] == 2) {
                    jumpImpulse(this.state[10] == 2 ? DIR_SIGN[this.state[9]] * this.speed : 0, 108, true);
                }
                break;
            default:
                break;
        }
        if (dir >= 0) {
            if (this.state[9] != dir) {
                // Facing the other way: pushing or wind-up drops the block and idles, other phases
                // keep their phase with the new facing.
                switch (this.state[10]) {
                    case 3:
                    case 4:
                        this.state[11] = (byte) -1;
                        setState(dir, 0);
                        return;
                    default:
                        setState(dir, this.state[10]);
                        return;
                }
            }
            // Same facing: running, pushing and shimmying continue unchanged, hanging starts a
            // shimmy, and idle starts running from frame 1 with the run-up cleared.
            switch (this.state[10]) {
                case 2:
                case 3:
                case 4:
                case 12:
                    return;
                case 11:
                    setState(dir, 12);
                    this.world.dirtyFlags |= 1;
                    return;
                default:
                    this.position[2] = (short) 0;
                    setState(dir, 2);
                    this.state[6] = (byte) 1;
                    this.world.dirtyFlags |= 1;
                    break;
            }
        }
    }
}
