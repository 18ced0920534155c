public final class Player2 implements TextResources {

    /**
     * Builds the sprites the fighter draws with. hurtSprites use GameCanvas.effectFrames and
     * animation 30, while the per-fighter sprites use the given sheet with animation 23 plus
     * playerId, so each playerId gets its own entry. All other fields keep their declared initial
     * values, so loadData still has to run before the first updateState.
     */
    public Player2(int playerId, SpriteFrames sheet) {
        this.playerId = playerId;
        // vars[45] mirrors playerId so scripts can read it through operand 11, and updateState
        // picks the full-gauge special state from it; for example 5 leads to state 1420.
        this.vars[45] = this.playerId;

        // hitBoxes has three entries but hurtSprites, hurtBoxes and itemSprites have two, so the
        // inner test limits those three arrays to indices 0 and 1 while index 2 fills only
        // hitBoxes.
        for (int index = 0; index < this.hitBoxes.length; index++) {
            if (index < this.hurtSprites.length) {
                this.hurtSprites[index] = new AnimSprite(-1, -1, 30, 2, GameCanvas.effectFrames, true);
                this.hurtBoxes[index] = new AnimSprite(-1, -1, 23 + this.playerId, 2, sheet, true);
                this.itemSprites[index] = new AnimSprite(-1, -1, 23 + this.playerId, 2, sheet, true);
            }

            this.hitBoxes[index] = new AnimSprite(-1, -1, 23 + this.playerId, 2, sheet, true);
        }

        // One IntStack per trigger group, six groups numbered 0 to 5 in the trigger data;
        // evaluateTriggers re-initialises each one on every call.
        for (int index = 0; index < this.ctrlBits.length; index++) {
            this.ctrlBits[index] = new IntStack();
        }

    }

    /**
     * Reads the fighter's state index, constants, trigger and parameter tables from files whose
     * names are appended to path, then builds the three tagged script rows and the starting life.
     * Each field is nulled before the reads, so no table from an earlier load stays referenced
     * while the new ones are read.
     */
    public final void loadData(String path) {
        this.defIndexData = null;
        this.constants = null;
        this.triggerData = null;
        this.dataTables = null;
        this.defIndexData = ResourceReader.readShortTable(path + "defIndex.bin");
        this.constants = ResourceReader.readIntArray(path + "const.bin");
        this.triggerData = ResourceReader.readIntGrid(path + "trigger.bin");
        this.dataTables = ResourceReader.readIntGridBuffered(path + "data.bin");
        // Order matters: applyDefOverrides replaces scriptTable rows wholesale, so a tag present
        // in both tables ends up with the common GameCanvas.defIndex row, and column 0 records the
        // source (2 for this fighter's table, 1 for the common one).
        this.applyDefOverrides(this.defIndexData, (short) 2);
        this.applyDefOverrides(GameCanvas.defIndex, (short) 1);
        // playerId 6 gets a fixed 140 whatever its constants say; it is also the fighter that
        // updateState keeps out of the built-in button moves.
        if (this.playerId == 6) {
            this.maxLife = 140;
        } else {
            // constants hold fixed-point values, so shifting by fixedShift divides by 4:
            // constants[0] of 400 gives maxLife 100.
            this.maxLife = this.constants[0] >> this.fixedShift;
        }

        // Life starts full; the opcodes and applyHit clamp it to maxLife afterwards.
        this.life = this.maxLife;
    }

    // Copies the rows tagged -1, -2 and -3 into the script table, replacing the tag with the given source id.
    public final void applyDefOverrides(short[][] table, short source) {
        // Scans every row but tests only column 0, so rows with any other tag are ignored, and if
        // one table holds two rows with the same tag the later row wins.
        for (int row = 0; row < table.length; row++) {
            int col;
            if (table[row][0] == -1) {
                // A new array is allocated for each match, so scriptTable never shares storage
                // with the source table; column 0, the tag, is replaced by the source id and
                // columns 1 onward are copied as they are.
                this.scriptTable[0] = new short[table[row].length];

                for (col = 0; col < table[row].length; col++) {
                    if (col == 0) {
                        this.scriptTable[0][col] = source;
                    } else {
                        this.scriptTable[0][col] = table[row][col];
                    }
                }
            } else if (table[row][0] == -2) {
                // Same copy for tag -2 into scriptTable[1]; each row keeps its own length.
                this.scriptTable[1] = new short[table[row].length];

                for (col = 0; col < table[row].length; col++) {
                    if (col == 0) {
                        this.scriptTable[1][col] = source;
                    } else {
                        this.scriptTable[1][col] = table[row][col];
                    }
                }
            } else if (table[row][0] == -3) {
                // Tag -3 fills scriptTable[2]; a table without this tag leaves whatever row an
                // earlier call stored there.
                this.scriptTable[2] = new short[table[row].length];

                for (col = 0; col < table[row].length; col++) {
                    if (col == 0) {
                        this.scriptTable[2][col] = source;
                    } else {
                        this.scriptTable[2][col] = table[row][col];
                    }
                }
            }
        }

    }

    // Per-frame update: round result, timers, input, the current state's scripts and movement.
    public final void updateState() {
        // Flags for the state lookup below; foundCommon is cleared again when the fighter's own
        // table also defines the state.
        int foundCommon = 0;
        int foundOwn = 0;
        // && binds tighter than ||, so the fighter wins if it is alive and the opponent is not, or
        // if time is up and it has more life. Example: timeLeft 0 with life 30 against 20 is a
        // win.
        if (this.life > 0 && this.opponent.life <= 0 || GameCanvas.timeLeft <= 0
                && this.life > this.opponent.life) {
            // phase 3 marks a finished round, so this block counts the round only once even though
            // the win test stays true on later frames.
            if (this.phase != 3) {
                ++this.roundsPlayed;
                ++this.roundsWon;
                this.wonRound = 1;
                this.phase = 3;
                GameCanvas.inputLocked = true;
                this.stunTimer = 20;
                this.vars[18] = 0;
                GameCanvas.flashing = true;
                // Music stops after two rounds with two wins, or at the first win in gameMode 1.
                // Example: winning rounds one and two gives roundsPlayed 2 and roundsWon 2.
                if (this.roundsPlayed >= 2 && this.roundsWon >= 2) {
                    GameCanvas.stopMusicPending = true;
                } else if (GameCanvas.gameMode == 1 && this.roundsWon > 0) {
                    GameCanvas.stopMusicPending = true;
                }
            }
        } else if (this.opponent.wonRound == 1) {
            if (this.phase != 3) {
                ++this.roundsPlayed;
                this.lostRound = 1;
                this.phase = 3;
                GameCanvas.inputLocked = true;
                this.stunTimer = 20;
                this.vars[18] = 0;
                GameCanvas.flashing = true;
            }
        } else if ((this.life == 0 && this.opponent.life == 0 || GameCanvas.timeLeft <= 0
                && this.life == this.opponent.life) && this.phase != 3) {
            // On a draw only playerOne's roundsWon grows; both fighters count the round as played.
            if (this == GameCanvas.playerOne) {
                ++this.roundsWon;
            }

            ++this.roundsPlayed;
            this.drewRound = 1;
            this.phase = 3;
            this.vars[18] = 0;
        }

        // Snapshot of life once the round is decided; it is written back after the scripts and in
        // applyHit, so nothing that runs during phase 3 changes life for good.
        if (this.phase == 3) {
            this.savedLife = this.life;
        }

        // stateChanged is raised by changeState, opcode 4, opcode 47 and applyHit; the contact
        // flags belong to the current state, so readProperty 20 to 22 report contact, guard and
        // hit only for it.
        if (this.stateChanged) {
            this.stateChanged = false;
            this.moveContact = 0;
            this.moveGuarded = 0;
            this.moveHit = 0;
        }

        // moveType 20 cancels any hitstun or recovery this fighter is counting, so neither holds
        // back the movement step later in the frame.
        if (this.moveType == 20) {
            this.hitstunLeft = 0;
            this.recoverLeft = 0;
        }

        // comboHits and superMeter build up only while the opponent stays in moveType 20.
        if (this.opponent.moveType != 20) {
            this.comboHits = 0;
            this.superMeter = 0;
        }

        // canTurn, cleared when the opponent's applyHit lands, returns to 1 once stunTicks has run
        // out; stunTicks counts down only after hitstun is over.
        if (this.stunTicks <= 0) {
            this.canTurn = 1;
        }

        // cooldown likewise returns to 1 when stanceTimer is spent; stanceTimer counts down only
        // while canTurn is nonzero, so it waits for stunTicks first.
        if (this.stanceTimer <= 0) {
            this.cooldown = 1;
        }

        // Runs once per frame at the outermost level (nesting 0) and is skipped for one frame
        // after the opponent's applyHit set updated on this fighter, which also skips the
        // nextState commit at its end.
        if (this.nesting == 0 && !this.updated) {
            // hitCooldown has one entry per projectile slot, so it is stepped over the slotUsed
            // length; a slot's projectile can hit again only once its entry reaches 0.
            for (int slot = 0; slot < this.slotUsed.length; slot++) {
                if (this.hitCooldown[slot] > 0) {
                    --this.hitCooldown[slot];
                }
            }

            // The one-frame timers here (freezeTimer, damageScaleTimer, knockbackScaleTimer,
            // moveLocked, attackFlag, statusTimer) are set to 1 by opcodes; counting them down
            // before the scripts means an effect lasts only while some script reissues its opcode
            // every frame.
            if (this.freezeTimer > 0) {
                --this.freezeTimer;
            }

            if (this.damageScaleTimer > 0) {
                --this.damageScaleTimer;
            }

            if (this.knockbackScaleTimer > 0) {
                --this.knockbackScaleTimer;
            }

            if (this.moveLocked > 0) {
                --this.moveLocked;
            }

            // applyHit sets hitTimer to two more than hitstun; while it is positive, readButtons
            // keeps presses latched and the buttons are not cleared after the scripts.
            if (this.hitTimer > 0) {
                --this.hitTimer;
            }

            // blockTimer keeps blockFlags or grabFlags alive for the number of frames opcode 14 or
            // 25 gave.
            if (this.blockTimer > 0) {
                --this.blockTimer;
            }

            if (this.attackFlag > 0) {
                --this.attackFlag;
            }

            if (this.statusTimer > 0) {
                --this.statusTimer;
            }

            if (this.jumpTimer > 0) {
                --this.jumpTimer;
            }

            // Input source: locked input clears all buttons, player1 reads GameCanvas.keysHeld, and
            // any other fighter with nonzero vars[9] picks buttons itself.
            if (GameCanvas.inputLocked) {
                this.clearButtons();
            } else if (this == GameCanvas.playerOne) {
                this.readButtons();
            } else if (this.vars[9] != 0) {
                // Computer opponent: presses a random button depending on its difficulty
                int button = 12;
                // Difficulty vars[9]: 25 picks on every eighth frame, 50 on every fourth and 75 on
                // every frame; any other nonzero value keeps button 12, which the switch ignores,
                // so nothing is pressed. If randomRange returns 12 nothing is pressed either.
                if (this.vars[9] == 25 && GameCanvas.frameCounter % 8 == 0 || this.vars[9] == 50
                        && GameCanvas.frameCounter % 4 == 0 || this.vars[9] == 75) {
                    button = GameCanvas.randomRange(0, 12);
                }

                // The cases set the same fields that getButton returns for these button
                // numbers. player2's buttons are cleared after its scripts, so a pick lasts one
                // frame.
                switch (button) {
                    case 0:
                        this.button0 = this.truthValue;
                        break;
                    case 1:
                        this.button1 = this.truthValue;
                        break;
                    case 2:
                        this.button2 = this.truthValue;
                        break;
                    case 3:
                        this.button3 = this.truthValue;
                        break;
                    case 4:
                        this.button4 = this.truthValue;
                        break;
                    case 5:
                        this.button5 = this.truthValue;
                        break;
                    case 6:
                        this.button6 = this.truthValue;
                        break;
                    case 7:
                        this.button7 = this.truthValue;
                        break;
                    case 8:
                        this.button8 = this.truthValue;
                        break;
                    case 9:
                        this.button9 = this.truthValue;
                        break;
                    case 10:
                        this.buttonStar = this.truthValue;
                        break;
                    case 11:
                        this.buttonPound = this.truthValue;
                        break;
                    default:
                        break;
                }
            }

            // Commits the state requested through changeState, for example by the input checks at
            // the end of the previous frame; changeState already zeroed stateTicks, so the lookup
            // below runs the new state's header.
            this.stateId = this.nextState;
        }

        // updated suppresses only one frame. inScript lets opcode 4 and applyHit re-enter
        // updateState for an immediate state switch, and the nested call clears it again, which
        // stops the outer step loop.
        this.updated = false;
        this.inScript = true;

        int commonIndex;
        // Linear search of the shared table by column 0; when nothing matches, commonIndex ends at
        // the table length but foundCommon stays 0, so it is never used as an index.
        for (commonIndex = 0; commonIndex < GameCanvas.defIndex.length; commonIndex++) {
            if (GameCanvas.defIndex[commonIndex][0] == this.stateId) {
                foundCommon = 1;
                break;
            }
        }

        int ownIndex;
        // The fighter's own table is searched second and a match clears foundCommon, so a state
        // defined in both tables runs the fighter's own version.
        for (ownIndex = 0; ownIndex < this.defIndexData.length; ownIndex++) {
            if (this.defIndexData[ownIndex][0] == this.stateId) {
                foundOwn = 1;
                foundCommon = 0;
                break;
            }
        }

        if (foundCommon != 0) {
            // Row layout: column 1 is the header script index, column 2 the step count n, and step
            // k (0 to n-1) uses column 3+2k for its script index and 4+2k for its opcode; step 1
            // uses columns 5 and 6. frameScripts and frameTriggers choose which tables those
            // indices point into.
            this.frameScripts = GameCanvas.dataTable;
            this.frameTriggers = GameCanvas.triggerTable;
            // Only on a state's first tick: scriptState gets one zeroed entry per step, so every
            // step may run again, and the header runs as opcode 58 with step -2, which bypasses
            // scriptState.
            if (this.stateTicks == 0) {
                this.scriptState = new int[GameCanvas.defIndex[commonIndex][2]];
                this.executeCommand(GameCanvas.defIndex[commonIndex][1], (byte) 58, -2);
            }

            // Only moveType 8 keeps hitstunLeft and recoverLeft through a state's scripts.
            if (this.moveType != 8) {
                this.hitstunLeft = 0;
                this.recoverLeft = 0;
            }

            // Steps run in table order, each with its own triggers. When opcode 4 or a hit
            // switches state, the nested updateState has already run the new state and cleared
            // inScript, so the old state's remaining steps are skipped.
            for (int step = 0; step < GameCanvas.defIndex[commonIndex][2]; step++) {
                this.executeCommand(GameCanvas.defIndex[commonIndex][3 + step * 2],
                        (byte) GameCanvas.defIndex[commonIndex][4 + step * 2], step);
                if (!this.inScript) {
                    break;
                }
            }
        } else if (foundOwn != 0) {
            // Same sequence for a state found only in the fighter's own tables.
            this.frameScripts = this.dataTables;
            this.frameTriggers = this.triggerData;
            if (this.stateTicks == 0) {
                this.scriptState = new int[this.defIndexData[ownIndex][2]];
                this.executeCommand(this.defIndexData[ownIndex][1], (byte) 58, -2);
            }

            if (this.moveType != 8) {
                this.hitstunLeft = 0;
                this.recoverLeft = 0;
            }

            for (int step = 0; step < this.defIndexData[ownIndex][2]; step++) {
                this.executeCommand(this.defIndexData[ownIndex][3 + step * 2],
                        (byte) this.defIndexData[ownIndex][4 + step * 2], step);
                if (!this.inScript) {
                    break;
                }
            }
        }

        // Cleared before the checks below so they cannot recurse, and so an enclosing step loop
        // sees that a nested call has finished.
        this.inScript = false;
        // Everything below runs only in the outermost call, so a state switch that re-entered
        // updateState does not move the fighter or count timers twice in one frame.
        if (this.nesting == 0) {
            if (this.hitstunLeft > 0) {
                --this.hitstunLeft;
            }

            if (this.recoverLeft > 0) {
                --this.recoverLeft;
            }

            // stunTicks and stanceTimer pause during hitstun; stanceTimer also waits for canTurn,
            // which the end of stunTicks restores.
            if (this.hitstunLeft <= 0) {
                --this.stunTicks;
                if (this.canTurn != 0) {
                    --this.stanceTimer;
                }
            }

            // Guard data expires with blockTimer; canHit treats a fighter with neither array as
            // open to any hit.
            if (this.blockTimer <= 0) {
                this.blockFlags = null;
                this.grabFlags = null;
            }

            // 100 is the neutral percentage used by damage scaling in opcodes 21 and 45 and in
            // applyHit; it returns whenever the one-frame timer was not renewed.
            if (this.damageScaleTimer <= 0) {
                this.damageScale = 100;
            }

            if (this.knockbackScaleTimer <= 0) {
                this.knockbackScale = 100;
            }

            // canMove stays false only while opcode 28 is reissued each frame; clampPosition skips
            // pushing the fighters apart while either cannot move.
            if (this.moveLocked <= 0) {
                this.canMove = true;
            }

            // grabbed and invincible last only while opcode 0 keeps setting attackFlag; applyHit
            // reads grabbed to bypass the superMeter limit and invincible to rule out the guard
            // branch.
            if (this.attackFlag <= 0) {
                this.grabbed = false;
                this.invincible = false;
            }

            // stateVersion is zeroed here each frame, so it counts state changes made from this
            // point on.
            this.stateVersion = 0;
            // The built-in moves below are skipped for playerId 6 and each needs control 1.
            // getButton queries 12 and 13 fall through to the plain button value, while 15 asks
            // for a quick re-press.
            if (this.playerId != 6) {
                // stanceCode 8: button 5 chooses state 1200, otherwise button 8 chooses 1210.
                if (this.control == 1 && this.stanceCode == 8) {
                    if (this.getButton(5, 12) > 0) {
                        this.changeState(1200);
                    } else if (this.getButton(8, 12) > 0) {
                        this.changeState(1210);
                    }
                }

                // stanceCode 0 with button 4 or 6 held enters state 20, unless the fighter is
                // already in 20, 100, 105 or any state from 120 to 159.
                if (this.control == 1 && this.stanceCode == 0 && this.stateId != 20 && this.stateId != 100
                        && this.stateId != 105 && (this.stateId < 120 || this.stateId > 159)
                        && (this.getButton(6, 13) > 0 || this.getButton(4, 13) > 0)) {
                    this.changeState(20);
                }

                if (this.control == 1 && this.stanceCode != 8) {
                    // vars[6] at 100, the cap held in maxStamina, plus button 9, button 7 or a
                    // random roll picks a special state by vars[45]: 9 gives 1440, 6 to 8 give
                    // 1430, 5 gives 1420, 3 or 4 give 1410, 0 to 2 give 1400, any other value
                    // none. The roll passes about vars[9]/16 percent of the time: vars[9] 75 gives
                    // 4, so randomRange(0, 99) must be below 4.
                    if (this.vars[6] == 100 && (this.getButton(9, 12) > 0
                            || this.getButton(7, 12) > 0
                            || GameCanvas.randomRange(0, 99) < this.vars[9] / 16)) {
                        if (this.vars[45] == 9) {
                            this.changeState(1440);
                        } else if (this.vars[45] != 6 && this.vars[45] != 7 && this.vars[45] != 8) {
                            if (this.vars[45] == 5) {
                                this.changeState(1420);
                            } else if (this.vars[45] != 3 && this.vars[45] != 4) {
                                if (this.vars[45] == 0 || this.vars[45] == 1 || this.vars[45] == 2) {
                                    this.changeState(1400);
                                }
                            } else {
                                this.changeState(1410);
                            }
                        } else {
                            this.changeState(1430);
                        }
                    } else if (this.getButton(10, 12) > 0 && this.powerGauge >= 1000) {
                        this.changeState(7100);
                    } else if (this.getButton(11, 12) > 0 && this.powerGauge >= 3000) {
                        this.changeState(4100);
                    } else if (this.getButton(8, 12) > 0) {
                        this.changeState(2000);
                    } else if (this.getButton(5, 12) > 0) {
                        this.changeState(1000);
                    }

                    // A quick re-press of 4 or 6 picks state 100 or 105 by which side the opponent
                    // is on. changeState leaves stateId alone, so both tests can pass in one
                    // frame; when stageX equals the opponent's, both match and the later
                    // changeState(105) sets nextState last.
                    if (this.stateId != 100 && (this.getButton(4, 15) > 0 && this.stageX >= this.opponent.stageX
                            || this.getButton(6, 15) > 0 && this.stageX <= this.opponent.stageX)) {
                        this.changeState(100);
                    }

                    if (this.stateId != 100 && (this.getButton(4, 15) > 0 && this.stageX <= this.opponent.stageX
                            || this.getButton(6, 15) > 0 && this.stageX >= this.opponent.stageX)) {
                        this.changeState(105);
                    }
                }

                // Direction depends on facing: button 3 while facingDir is -1, or button 1 while
                // it is 1, gives 42; the opposite pairing gives 41; button 2 gives 40. Skipped
                // while already in 40, 41 or 42.
                if (this.control == 1 && this.stanceCode != 8 && this.stateId != 40 && this.stateId != 41
                        && this.stateId != 42) {
                    if (this.getButton(3, 13) > 0 && this.facingDir == -1
                            || this.getButton(1, 13) > 0 && this.facingDir == 1) {
                        this.changeState(42);
                    } else if (this.getButton(3, 13) > 0 && this.facingDir == 1
                            || this.getButton(1, 13) > 0 && this.facingDir == -1) {
                        this.changeState(41);
                    } else if (this.getButton(2, 13) > 0) {
                        this.changeState(40);
                    }
                }
            }

            // Velocity moves the fighter only when hitstun, recovery and the one-frame freeze are
            // all over. x is scaled by 3/4 and mirrored by facing: velocityX 8 with facingDir -1
            // gives 8*3/4 = 6, then -6. Integer division truncates, so velocityX 1 moves nothing.
            if (this.hitstunLeft <= 0 && this.freezeTimer <= 0 && this.recoverLeft <= 0) {
                if (this.velocityX != 0) {
                    // prevX is taken before the move so clampPosition, which acts only when posX
                    // differs from prevX, handles this step.
                    this.prevX = this.posX;
                }

                this.posX += this.velocityX * 3 / 4 * this.facingDir;
                this.posY += this.velocityY * 3 / 4;
            }

            this.clampPosition();
            // stageX and stageY are posX and posY offset by 120 and 290, and opcode 32 converts
            // back with the same offsets. Example: posX 240 gives stageX 120.
            this.stageX = this.posX - 120;
            this.stageY = this.posY - 290;
            // Positive distance means the opponent is in front: posX 200 facing 1 with the
            // opponent at 230 gives 30; facing -1 it gives -30.
            this.distance = (this.opponent.posX - this.posX) * this.facingDir;
            // applyHit sets slotMark when a projectile lands, so operand 9 sees a landing only in
            // scripts that run before this reset.
            this.slotMark[1] = 0;
            this.slotMark[0] = 0;
            // Body extents from opcode 57 last one frame unless renewed; zeroing them shrinks the
            // push box and edge limits back to the constants alone.
            if (this.statusTimer <= 0) {
                this.bodyX = 0;
                this.bodyWidth = 0;
                this.bodyY = 0;
                this.bodyHeight = 0;
            }

            // Buttons are cleared after the scripts unless a hit latch is running, so a script
            // sees each press in the frame it arrives; clearButtons also stamps lastUseTick for
            // buttons 4 and 6.
            if (this.hitTimer <= 0) {
                this.clearButtons();
            }

            if (this == GameCanvas.playerTwo) {
                this.clearButtons();
            }

            // Table references are dropped until the next lookup assigns them again.
            this.frameScripts = null;
            this.frameTriggers = null;
        }

        // lockedFlag persists only while moveType stays 20; operand 2 selector 8 and matchesStance
        // read it.
        if (this.moveType != 20) {
            this.lockedFlag = 0;
        }

        // Time up turns screen effects off on every frame and marks the fighter inactive.
        if (GameCanvas.timeLeft <= 0) {
            this.inactiveFlag = 1;
            GameCanvas.flashing = false;
            GameCanvas.frozen = false;
            this.stunTimer = 0;
        }

        // standing tells whether the body animation is still running; property 1 recomputes it the
        // same way when read.
        if (this.body.finished) {
            this.standing = 0;
        } else {
            this.standing = 1;
        }

        // Undoes any change the scripts made to life this frame once the round is decided.
        if (this.phase == 3) {
            this.life = this.savedLife;
        }

        // When both fighters are in state 190, the initial state, and their animations have ended,
        // both move to state 0 together and input stays locked for the round-start banner.
        if (this.standing == 0 && this.opponent.standing == 0 && this.stateId == 190) {
            GameCanvas.waitingFinish = true;
            GameCanvas.inputLocked = true;
            this.stateId = 0;
            this.nextState = 0;
            this.opponent.stateId = 0;
            this.opponent.nextState = 0;
            this.opponent.stateTicks = 0;
            this.stateTicks = 0;
            this.opponent.stateVersion = 1;
            this.stateVersion = 1;
        }

    }

    /**
     * Requests a switch: only nextState changes, and stateId takes it when the next outermost
     * updateState commits it, so the rest of the current frame runs the old state. It also drops
     * any pending grab hit, restores defaultHit[1] to its initial 200, and zeroes stateTicks so
     * the new state's header runs.
     */
    public final void changeState(int state) {
        this.stateChanged = true;
        this.hitstunLeft = 0;
        this.pendingHitFlag = false;
        this.pendingScript = null;
        this.defaultHit[1] = 200;
        this.prevState = this.stateId;
        this.nextState = state;
        ++this.stateVersion;
        this.stateTicks = 0;
    }

    // Evaluates the trigger groups of a script; group 0 must hold, any other true group fires.
    public final int evaluateTriggers(int scriptIndex) {
        int group;
        // Every group is reset to an empty stack of capacity 10 on each call, so results never
        // carry from one script to the next.
        for (group = 0; group < this.ctrlBits.length; group++) {
            this.ctrlBits[group].init(10);
        }

        // Word 0 of each trigger is its group. A group's later triggers are evaluated only while
        // its latest result is nonzero, so a false trigger short-circuits the rest of the group;
        // skipHeader keeps the group word from being read as code.
        for (group = 0; group < this.frameTriggers[scriptIndex].length; group++) {
            if (!this.ctrlBits[this.frameTriggers[scriptIndex][group][0]].ready
                    || this.ctrlBits[this.frameTriggers[scriptIndex][group][0]].peek() != 0) {
                this.ctrlBits[this.frameTriggers[scriptIndex][group][0]].push(this.runScript(this.frameTriggers[scriptIndex][group], true));
                this.ctrlBits[this.frameTriggers[scriptIndex][group][0]].ready = true;
            }
        }

        // Each evaluated group collapses to 1 if none of its results was 0, otherwise 0. empty
        // stays true only for a group with no values, which then pushes nothing.
        for (group = 0; group < this.ctrlBits.length; group++) {
            if (this.ctrlBits[group].ready) {
                int allTrue = 1;

                boolean empty;
                for (empty = true; this.ctrlBits[group].size() > 0; empty = false) {
                    if (this.ctrlBits[group].pop() == 0) {
                        allTrue = 0;
                    }
                }

                if (!empty) {
                    this.ctrlBits[group].push(allTrue);
                }
            }
        }

        // Group 0 is a required condition: if false, the command does not run. Then the first
        // group from 1 to 5 that holds gives truthValue; if none holds, the result is 0. Example:
        // group 0 true, group 1 false, group 2 true returns 4.
        for (group = 0; group < this.ctrlBits.length; group++) {
            if (group == 0) {
                if (this.ctrlBits[group].size() > 0 && this.ctrlBits[group].pop() == 0) {
                    return 0;
                }
            } else if (this.ctrlBits[group].size() > 0 && this.ctrlBits[group].pop() != 0) {
                return this.truthValue;
            }
        }

        return 0;
    }

    // Translates a script expression into tagged values (8 = operand, 4 = operator) and evaluates it.
    public final int runScript(int[] script, boolean skipHeader) {
        // codeStack receives a tag (8 operand, 4 operator) before each value.
        this.codeStack.init(script.length + 1);
        // Position 1 skips word 0, which is the group number in trigger scripts and the marker 10
        // in evaluateAll's collision scripts.
        if (skipHeader) {
            this.scriptPos = 1;
        } else {
            this.scriptPos = 0;
        }

        while (this.scriptPos < script.length) {
            // Word kinds: 0, 5 and 8 push the next word as a literal; 9 pushes a raw 1, the value
            // many opcodes treat as leave-unchanged; 1 and 7 push a property of this fighter or
            // the opponent; 2 and 6 push an operand that may consume several words; 4 pushes an
            // operator. Kind 3 and unknown kinds consume only themselves. The result is postfix:
            // [0, 8, 0, 4, 4, 8] pushes 8 and 4 then adds, giving 12, which is 3 in fixed point.
            switch (script[this.scriptPos++]) {
                case 0:
                    this.codeStack.push(8);
                    this.codeStack.push(script[this.scriptPos++]);
                    break;
                case 1:
                    this.codeStack.push(8);
                    this.codeStack
                            .push(this.readProperty(script[this.scriptPos++], this));
                    break;
                case 2:
                    this.codeStack.push(8);
                    this.codeStack.push(this.readOperand(script,
                            script[this.scriptPos++], this));
                    break;
                case 3:
                default:
                    break;
                case 4:
                    this.codeStack.push(4);
                    this.codeStack.push(script[this.scriptPos++]);
                    break;
                case 5:
                    this.codeStack.push(8);
                    this.codeStack.push(script[this.scriptPos++]);
                    break;
                case 6:
                    this.codeStack.push(8);
                    this.codeStack.push(this.readOperand(script, script[this.scriptPos++], this.opponent));
                    break;
                case 7:
                    this.codeStack.push(8);
                    this.codeStack.push(this.readProperty(script[this.scriptPos++], this.opponent));
                    break;
                case 8:
                    this.codeStack.push(8);
                    this.codeStack.push(script[this.scriptPos++]);
                    break;
                case 9:
                    this.codeStack.push(8);
                    this.codeStack.push(1);
            }
        }

        // codeStack now holds tag/value pairs, which runBytecode reads back.
        return this.runBytecode(this.codeStack);
    }

    /**
     * Returns the target's field in script fixed point. moveType (23) and stanceCode (40) are returned
     * raw, matching applyParams and opcode 40, which store them unshifted. Unknown properties give
     * 0.
     */
    public final int readProperty(int property, Player2 target) {
        switch (property) {
            case 0:
                return target.xSpeed << this.fixedShift;
            case 1:
                // Property 1 refreshes standing from the body animation before returning it, so it
                // is current even in the middle of a frame.
                if (target.body.finished) {
                    target.standing = 0;
                } else {
                    target.standing = 1;
                }
                return target.standing << this.fixedShift;
            case 2:
                return target.leftBound << this.fixedShift;
            case 3:
                return target.rangeX << this.fixedShift;
            case 4:
                return target.control << this.fixedShift;
            case 5:
                return target.drewRound << this.fixedShift;
            case 6:
                return target.rightBound << this.fixedShift;
            case 7:
                return GameCanvas.frameCounter << this.fixedShift;
            case 8:
                return target.comboHits << this.fixedShift;
            case 9:
                return target.lockedFlag << this.fixedShift;
            case 10:
                return target.cooldown << this.fixedShift;
            case 11:
                return target.hitstunLeft << this.fixedShift;
            case 12:
                return target.canTurn << this.fixedShift;
            case 13:
                return target.kickForce << this.fixedShift;
            case 14:
                return target.kickForceY << this.fixedShift;
            case 15:
                return target.energy << this.fixedShift;
            case 16:
                return target.life << this.fixedShift;
            case 17:
                return target.maxLife << this.fixedShift;
            case 18:
                return target.lostRound << this.fixedShift;
            case 19:
                return target.guard << this.fixedShift;
            case 20:
                return target.moveContact << this.fixedShift;
            case 21:
                return target.moveGuarded << this.fixedShift;
            case 22:
                return target.moveHit << this.fixedShift;
            case 23:
                return target.moveType;
            case 24:
                return target.projectileCount << this.fixedShift;
            case 25:
                // 25 and 26 recompute and store the target's distance or deltaY from current
                // positions instead of returning the values kept since the end of the last update.
                target.distance = (target.opponent.posX - target.posX) * target.facingDir;
                return target.distance << this.fixedShift;
            case 26:
                target.deltaY = target.opponent.posY - target.posY;
                return target.deltaY << this.fixedShift;
            case 27:
                return target.count << this.fixedShift;
            case 28:
                return target.power << this.fixedShift;
            case 29:
                return target.stageX << this.fixedShift;
            case 30:
                return target.stageY << this.fixedShift;
            case 31:
                return target.powerGauge << this.fixedShift;
            case 32:
                return target.maxPowerGauge << this.fixedShift;
            case 33:
                return target.prevState << this.fixedShift;
            case 34:
                // 34 draws a fresh randomRange(0, 99) on every read, so two reads in one script
                // can differ.
                return GameCanvas.randomRange(0, 99) << this.fixedShift;
            case 35:
                return target.roundsPlayed << this.fixedShift;
            case 36:
                return target.phase << this.fixedShift;
            case 37:
                // 37 is the on-screen x: posX 300 with cameraX -120 gives 180.
                return (target.posX + GameCanvas.cameraX) << this.fixedShift;
            case 38:
                return target.posY << this.fixedShift;
            case 39:
                return target.stateId << this.fixedShift;
            case 40:
                return target.stanceCode;
            case 41:
                return target.scale << this.fixedShift;
            case 42:
                return target.stateTicks << this.fixedShift;
            case 43:
                try {
                    throw new Exception();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            case 44:
                return target.velocityX << this.fixedShift;
            case 45:
                return target.velocityY << this.fixedShift;
            case 46:
                return target.wonRound << this.fixedShift;
            case 47:
                return target.playerId << this.fixedShift;
            case 48:
                return target.facingDir << this.fixedShift;
            default:
                break;
        }

        return 0;
    }

    /**
     * Reads an operand whose id was already consumed, moving scriptPos past its argument words.
     * Each case must consume exactly its arguments, because runScript carries on from scriptPos.
     * Results are fixed point, or truthValue and 0; unknown ids consume nothing and return 0.
     */
    public final int readOperand(int[] script, int operand, Player2 target) {
        switch (operand) {
            case 0: {
                // Frame test over three tagged sub-values: tag 8 takes the next word shifted right
                // by 8, tag 4 takes it as is, tag 1 reads that property shifted right by 8 plus
                // one more word that negates it when 1, and any other tag reads nothing more. Only
                // the first value is compared.
                int[] values = new int[3];

                for (int left = 3; left > 0; --left) {
                    if (script[this.scriptPos] == 8) {
                        values[3 - left] = script[++this.scriptPos] >> 8;
                    } else if (script[this.scriptPos] == 4) {
                        values[3 - left] = script[++this.scriptPos];
                    } else if (script[this.scriptPos] == 1) {
                        values[3 - left] = this.readProperty(script[++this.scriptPos], target) >> 8;
                        if (script[++this.scriptPos] == 1) {
                            values[3 - left] = -values[3 - left];
                        }
                    }

                    ++this.scriptPos;
                }

                // Frame numbers in scripts count from 1, while frame counts from 0.
                if (target.body.frame == values[0] - 1) {
                    return this.truthValue;
                }

                return 0;
            }
            // The next word is a raw index into the target's constants; the value is returned
            // unshifted because constants are already fixed point.
            case 1:
                return target.constants[script[this.scriptPos++]];
            // Hit-reaction values stored on the target by applyHit, chosen by a selector word. The
            // -19 is applied before the shift, so hurtX 25 gives (25 - 19) << 2 = 24, while
            // selector 8 subtracts 14 after shifting. An unknown selector consumes itself and
            // returns 0.
            case 2:
                if (script[this.scriptPos] == 8) {
                    ++this.scriptPos;
                    // Selector 8: states 5000, 5080 and 130 to 158 give screenX; otherwise
                    // lockedFlag 1 gives hitEffect, states 5020 and 5090 give altY, and any other
                    // state returns -1.
                    if (target.stateId != 5000 && target.stateId != 5080
                            && (target.stateId <= 129 || target.stateId >= 159)) {
                        if (target.lockedFlag == 1) {
                            return (target.hitEffect << this.fixedShift) - 14;
                        }

                        if (target.stateId != 5020 && target.stateId != 5090) {
                            return -1;
                        }

                        return (target.altY << this.fixedShift) - 14;
                    }

                    return (target.screenX << this.fixedShift) - 14;
                }

                if (script[this.scriptPos] == 81) {
                    ++this.scriptPos;
                    if (target.stateId == 5000 || target.stateId == 5080
                            || target.stateId > 129 && target.stateId < 159) {
                        return target.hurtX - 19 << this.fixedShift;
                    }

                    if (target.stateId == 5020 || target.stateId == 5090) {
                        return target.hurtY - 19 << this.fixedShift;
                    }
                } else {
                    // Selectors 82 and 83 choose between two stored values by whether the target
                    // is in a state from 130 to 158: rightX or leftX, topY or bottomY.
                    if (script[this.scriptPos] == 82) {
                        ++this.scriptPos;
                        if (target.stateId > 129 && target.stateId < 159) {
                            return target.rightX << this.fixedShift;
                        }

                        return target.leftX << this.fixedShift;
                    }

                    if (script[this.scriptPos] == 22) {
                        ++this.scriptPos;
                        return target.hurtX - 19 << this.fixedShift;
                    }

                    if (script[this.scriptPos] == 23) {
                        ++this.scriptPos;
                        return target.hurtY - 19 << this.fixedShift;
                    }

                    if (script[this.scriptPos] == 83) {
                        ++this.scriptPos;
                        if (target.stateId > 129 && target.stateId < 159) {
                            return target.topY << this.fixedShift;
                        }

                        return target.bottomY << this.fixedShift;
                    }

                    if (script[this.scriptPos] == 29) {
                        ++this.scriptPos;
                        return target.stepX << this.fixedShift;
                    }

                    if (script[this.scriptPos] == 31) {
                        ++this.scriptPos;
                        return target.colorIdx << this.fixedShift;
                    }
                }

                ++this.scriptPos;
                break;
            case 4: {
                int matches = 0;

                // Counts the target's hit boxes whose id equals the argument word shifted right by
                // 8; two matches return 8.
                for (int index = 0; index < target.hitBoxIds.length; ++index) {
                    if (target.hitBoxIds[index] == script[this.scriptPos] >> 8) {
                        ++matches;
                    }
                }

                ++this.scriptPos;
                return matches << this.fixedShift;
            }
            // Tests this fighter's own slots, not the target's: after one skipped word, a slot
            // whose slotUsed equals the next word shifted by 8 has its slotMark compared with the
            // word two further on, and a match returns truthValue.
            case 9: {
                int found = 0;
                ++this.scriptPos;

                for (int slot = 0; slot < this.slotUsed.length; ++slot) {
                    if (this.slotUsed[slot] == script[this.scriptPos] >> 8) {
                        this.scriptPos += 2;
                        found = 1;
                        if (this.slotMark[slot] == script[this.scriptPos] >> 8) {
                            ++this.scriptPos;
                            return this.truthValue;
                        }
                    }
                }

                if (found != 0) {
                    ++this.scriptPos;
                } else {
                    this.scriptPos += 3;
                }

                return 0;
            }
            // Cases 11 to 15 expect tag 8 followed by a fixed-point index that is shifted back: 11
            // reads the target's vars, 12 a fresh press (query 0), 13 the plain button, 14 the
            // inverse of 12, 15 a quick re-press. Button queries always read this fighter. Without
            // tag 8 only the tag word is consumed and 0 returned.
            case 11:
                if (script[this.scriptPos++] == 8) {
                    return target.vars[script[this.scriptPos++] >> this.fixedShift] << this.fixedShift;
                }
                break;
            case 12:
                if (script[this.scriptPos++] == 8) {
                    return this.getButton(script[this.scriptPos++] >> this.fixedShift, 0);
                }
                break;
            case 13:
                if (script[this.scriptPos++] == 8) {
                    return this.getButton(script[this.scriptPos++] >> this.fixedShift, 1);
                }
                break;
            case 14:
                if (script[this.scriptPos++] == 8) {
                    return this.getButton(script[this.scriptPos++] >> this.fixedShift, 0) == 0
                            ? this.truthValue : 0;
                }
                break;
            case 15:
                if (script[this.scriptPos++] == 8) {
                    return this.getButton(script[this.scriptPos++] >> this.fixedShift, 15);
                }
                break;
            default:
                break;
        }

        return 0;
    }

    // Runs one script command of the current state if its triggers hold.
    public final void executeCommand(int scriptIndex, byte opcode, int step) {
        // scratch is shared by every command, so it is zeroed first; parameters that a command's
        // script list does not supply read as 0.
        for (int index = 0; index < this.scratch.length; ++index) {
            this.scratch[index] = 0;
        }

        // Triggers are checked before parameters are evaluated. Negative steps (the header and
        // other special calls) skip the scriptState test; a normal step runs only while its
        // scriptState entry is 0.
        if (this.evaluateTriggers(scriptIndex) != 0 && (step == -1 || step == -2 || step == -3
                || this.scriptState[step] == 0)) {
            int slot;
            switch (opcode) {
                case 0:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    // Gate shared by most opcodes below: during hitstun a command runs only if its
                    // parameter 1 is nonzero.
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // attackFlag keeps grabbed and invincible for this frame only; parameters 2 to
                    // 6 are compared raw with fixed codes.
                    this.attackFlag = 1;

                    for (slot = 0; slot < 5; slot++) {
                        switch (this.scratch[slot + 2]) {
                            case 0x98:
                                this.grabbed = true;
                                break;
                            case 0xB8:
                                this.invincible = true;
                                break;
                        }
                    }
                    break;
                case 1:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Percentages arrive in fixed point, so the shift recovers the integer; the
                    // one-frame timer returns it to 100 unless the opcode is reissued.
                    this.knockbackScale = this.scratch[2] >> fixedShift;
                    this.knockbackScaleTimer = 1;
                    break;
                case 2:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // xSpeed here is the animation number handed to setAnimation, mirrored when
                    // facing left, and readProperty 0 returns it. A parameter list with the
                    // collision marker stores the number but leaves the animation alone.
                    this.xSpeed = this.scratch[2] >> this.fixedShift;
                    if (this.hasCollisionFlag) {
                        break;
                    }

                    this.body.setAnimation(this.xSpeed, this.facingDir < 0);
                    // Script frames start at 1: a parameter of 3 selects frame 2.
                    this.body.frame = (this.scratch[3] >> this.fixedShift) - 1;
                    break;
                case 3:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // The opponent's animation is set the same way, mirrored by the opponent's own
                    // facing.
                    this.opponent.xSpeed = this.scratch[2] >> this.fixedShift;
                    if (this.hasCollisionFlag) {
                        break;
                    }

                    this.opponent.body.setAnimation(this.opponent.xSpeed, this.opponent.facingDir < 0);
                    this.opponent.body.frame = (this.scratch[3] >> this.fixedShift) - 1;
                    break;
                case 4:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Same resets as changeState. From a normal step or -1, stateId switches at
                    // once; from the header (-2) or -3 only nextState is set and stateVersion
                    // bumped.
                    this.stateChanged = true;
                    this.hitstunLeft = 0;
                    this.pendingHitFlag = false;
                    this.pendingScript = null;
                    this.defaultHit[1] = 200;
                    this.prevState = this.stateId;
                    this.nextState = this.scratch[2] >> this.fixedShift;
                    if (step == -2 || step == -3) {
                        ++this.stateVersion;
                    } else {
                        this.stateId = this.nextState;
                    }

                    this.stateTicks = 0;
                    // While scripts run, the new state is executed at once in a nested
                    // updateState; nesting above 0 keeps that call from committing nextState or
                    // repeating timers and movement. Returning skips the scriptState write, since
                    // the nested call may have replaced scriptState.
                    if (this.inScript) {
                        ++this.nesting;
                        this.updateState();
                        --this.nesting;
                        return;
                    }
                    break;
                case 5:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.control = this.scratch[2] >> this.fixedShift;
                    break;
                case 6:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.damageScale = this.scratch[2] >> this.fixedShift;
                    this.damageScaleTimer = 1;
                    break;
                case 7:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 8:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // A raw 1 in any of the three colour parameters keeps the previous colour;
                    // flashTimer and flashMode always come from parameters 6 and 7.
                    if (this.scratch[2] != 1 && this.scratch[3] != 1 && this.scratch[4] != 1) {
                        GameCanvas.flashR = this.scratch[2] >> this.fixedShift;
                        GameCanvas.flashG = this.scratch[3] >> this.fixedShift;
                        GameCanvas.flashB = this.scratch[4] >> this.fixedShift;
                    }

                    GameCanvas.flashTimer = this.scratch[6] >> this.fixedShift;
                    GameCanvas.flashMode = this.scratch[7] >> this.fixedShift;
                    break;
                case 9:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Parameter 2 feeds shakeTime and parameter 4 shakeAmp.
                    GameCanvas.shakeTime = this.scratch[2] >> this.fixedShift;
                    GameCanvas.shakeAmp = this.scratch[4] >> this.fixedShift;
                    break;
                case 10:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Picks the first free hit box, one with id 0. When all three are taken it
                    // compares hitBoxLeft: with 1, 4, 2 the test 1 <= 4 holds and 4 <= 2 fails, so
                    // slot 1 is reused; with 5, 3 and anything, slot 0 is.
                    slot = 0;

                    for (int index = 0; index < this.hitBoxIds.length; ++index) {
                        if (this.hitBoxIds[index] == 0) {
                            slot = index;
                            break;
                        }

                        if (index == this.hitBoxIds.length - 1) {
                            slot = this.hitBoxLeft[0] <= this.hitBoxLeft[1]
                                    ? (this.hitBoxLeft[1] <= this.hitBoxLeft[2] ? 2 : 1) : 0;
                        }
                    }

                    // The fields are written only when a parameter script carried the collision
                    // marker. hitBoxPower keeps the raw parameter, which computePosition uses as
                    // its anchor code, and the resulting x, y pair lands in hitBoxRect at slot *
                    // 2.
                    if (this.hasCollisionFlag) {
                        this.hitBoxes[slot].setAnimation(this.scratch[2] >> this.fixedShift);
                        this.hitBoxIds[slot] = this.scratch[3] >> this.fixedShift;
                        this.hitBoxOffset[slot * 2] = this.scratch[4] >> this.fixedShift;
                        this.hitBoxOffset[slot * 2 + 1] = this.scratch[5] >> this.fixedShift;
                        this.hitBoxPower[slot] = this.scratch[6];
                        this.computePosition(this, this.hitBoxRect, this.hitBoxPower[slot],
                                this.hitBoxOffset[slot * 2], this.hitBoxOffset[slot * 2 + 1],
                                slot * 2);
                        this.hitBoxFrames[slot] = this.scratch[7] >> this.fixedShift;
                        this.hitBoxKind[slot] = this.scratch[9] >> this.fixedShift;
                        this.hitBoxSize[slot * 2] = this.scratch[10] >> this.fixedShift;
                        this.hitBoxSize[slot * 2 + 1] = this.scratch[11] >> this.fixedShift;
                        this.hitBoxPos[slot * 2] = this.scratch[12] >> this.fixedShift;
                        this.hitBoxPos[slot * 2 + 1] = this.scratch[13] >> this.fixedShift;
                        this.hitBoxData[slot] = this.scratch[14] >> this.fixedShift;
                        this.hitBoxEffect[slot] = this.scratch[20] >> this.fixedShift;
                        this.hitBoxHit[slot] = this.scratch[21] >> this.fixedShift;
                        this.hitBoxStun[slot] = this.scratch[22] >> this.fixedShift;
                        this.hitBoxLeft[slot] = 0;
                    }
                    break;
                case 11:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    // Replays shake values that the opponent's applyHit stored on this fighter
                    // (bgSoundIdx from hitData[77], hitType from hitData[79]); a stored 0 does
                    // nothing.
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0 || this.bgSoundIdx == 0) {
                        break;
                    }

                    GameCanvas.shakeTime = this.bgSoundIdx;
                    GameCanvas.shakeAmp = this.hitType;
                    break;
                case 12:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 13:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // comboHits is reset by updateState whenever the opponent leaves moveType 20.
                    this.comboHits += this.scratch[2] >> this.fixedShift;
                    break;
                case 14:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Block and grab flags exclude each other: setting block flags drops grab
                    // flags, and opcode 25 does the reverse. The four values stay raw for canHit,
                    // and blockTimer (parameter 6) sets how many frames they last.
                    this.grabFlags = null;
                    this.blockFlags = new int[4];

                    for (slot = 0; slot < this.blockFlags.length; ++slot) {
                        this.blockFlags[slot] = this.scratch[slot + 2];
                    }

                    this.blockTimer = this.scratch[6] >> this.fixedShift;
                    break;
                case 15:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    // Only in moveType 8. checkGrab applies the stored hit on contact.
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0 || this.moveType != 8) {
                        break;
                    }

                    // defaultHit takes raw parameters 2 to 5, which canHit and applyHit use as the
                    // melee attack values; the full hit definition starts at parameter 6.
                    this.pendingHitFlag = true;
                    this.defaultHit = new int[4];

                    for (slot = 0; slot < this.defaultHit.length; ++slot) {
                        this.defaultHit[slot] = this.scratch[slot + 2];
                    }

                    this.pendingScript = this.remapParams(this.scratch, this.pendingScript, 6);
                    break;
                case 16:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // damageBase is set on this fighter by the opponent's applyHit. Example: life
                    // 5 with damageBase 10 gives 0, which autoTurn 0 raises back to 1, so this
                    // damage cannot finish the fighter unless autoTurn is nonzero.
                    this.life = Math.max(this.life - this.damageBase, 0);
                    this.life = Math.min(this.life, this.maxLife);
                    if (this.autoTurn == 0 && this.life == 0) {
                        this.life = 1;
                    }
                    break;
                case 17:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 18:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // jumpForceX and jumpForceY are set by the opponent's applyHit.
                    this.velocityX = this.jumpForceX;
                    this.velocityY = this.jumpForceY;
                    break;
                case 19:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 20:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // kickForce and kickForceY are also set by the opponent's applyHit; each axis
                    // is applied only when its parameter is positive.
                    if (this.scratch[2] >> this.fixedShift > 0) {
                        this.velocityX = this.kickForce;
                    }

                    if (this.scratch[3] >> this.fixedShift > 0) {
                        this.velocityY = this.kickForceY;
                    }
                    break;
                case 21:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Parameter 4 of 1 applies the change as given; otherwise it is scaled by the
                    // opponent's damageScale percent, so -20 with damageScale 50 gives -10. Life
                    // never drops below 0, parameter 3 of 0 holds the fighter at 1 instead of 0,
                    // and the result is capped at maxLife.
                    if (this.scratch[4] >> this.fixedShift == 1) {
                        this.life = Math.max(this.life + (this.scratch[2] >> this.fixedShift), 0);
                    } else {
                        this.life = Math.max(
                                this.life + (this.scratch[2] >> this.fixedShift) * this.opponent.damageScale / 100,
                                0);
                    }

                    if (this.scratch[3] >> this.fixedShift == 0 && this.life == 0) {
                        this.life = 1;
                    }

                    this.life = Math.min(this.life, this.maxLife);
                    break;
                case 22:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Sets life outright, clamped to 0..maxLife; unlike opcodes 16 and 21 it can
                    // reach 0.
                    this.life = this.scratch[2] >> this.fixedShift;
                    this.life = Math.max(this.life, 0);
                    this.life = Math.min(this.life, this.maxLife);
                    break;
                case 23:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 24:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Clears the per-state contact flags without changing state.
                    this.moveContact = 0;
                    this.moveGuarded = 0;
                    this.moveHit = 0;
                    break;
                case 25:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.blockFlags = null;
                    // Same layout as block flags, but canHit reads grab flags the other way round:
                    // a full match makes the hit fail.
                    this.grabFlags = new int[4];

                    for (slot = 0; slot < this.grabFlags.length; ++slot) {
                        this.grabFlags[slot] = this.scratch[slot + 2];
                    }

                    this.blockTimer = this.scratch[6] >> this.fixedShift;
                    break;
                case 26:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 27:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Freezes the game and gives both fighters the same stunTimer from parameter
                    // 2.
                    GameCanvas.frozen = true;
                    this.stunTimer = this.scratch[2] >> this.fixedShift;
                    this.opponent.stunTimer = this.stunTimer;
                    break;
                case 28:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Parameter 2 of 0 blocks movement for this frame; any other value allows it.
                    this.moveLocked = 1;
                    if (this.scratch[2] >> this.fixedShift == 0) {
                        this.canMove = false;
                    } else {
                        this.canMove = true;
                    }
                    break;
                case 29:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 30:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Offsets the position directly, x mirrored by facing; clampPosition is not
                    // called here.
                    this.posX += (this.scratch[2] >> this.fixedShift) * this.facingDir;
                    this.posY += this.scratch[3] >> this.fixedShift;
                    break;
                case 31:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // freezeTimer 1 holds back the velocity step in updateState for this frame.
                    this.freezeTimer = 1;
                    break;
                case 32:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // A raw 1 keeps the current stage value. A new nonzero x also sets prevX from
                    // the old posX, so clampPosition acts on the move.
                    if (this.scratch[2] != 1) {
                        this.stageX = this.scratch[2] >> this.fixedShift;
                        if (this.scratch[2] != 0) {
                            this.prevX = this.posX;
                        }
                    }

                    if (this.scratch[3] != 1) {
                        this.stageY = this.scratch[3] >> this.fixedShift;
                    }

                    // Rebuilds the position from the stage values with the offsets used after
                    // movement. A raw 1 keeps the current stage value.
                    this.posX = 120 + this.stageX;
                    this.posY = 290 + this.stageY;
                    this.clampPosition();
                    break;
                case 33:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // The gauge stays within 0..maxPowerGauge.
                    this.powerGauge = Math.min(this.powerGauge + (this.scratch[2] >> this.fixedShift),
                            this.maxPowerGauge);
                    this.powerGauge = Math.max(this.powerGauge, 0);
                    break;
                case 34:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Sets powerGauge outright, clamped to 0..maxPowerGauge.
                    this.powerGauge = this.scratch[2] >> this.fixedShift;
                    this.powerGauge = Math.min(this.powerGauge, this.maxPowerGauge);
                    this.powerGauge = Math.max(this.powerGauge, 0);
                    break;
                case 35:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Picks the first free projectile slot; when both are in use, slot 0 is reused
                    // if its slotCoolDown is higher, otherwise slot 1.
                    slot = 0;

                    for (int index = 0; index < this.slotUsed.length; ++index) {
                        if (this.slotUsed[index] == 0) {
                            slot = index;
                            break;
                        }

                        if (index == this.slotUsed.length - 1) {
                            slot = this.slotCoolDown[0] > this.slotCoolDown[1] ? 0 : 1;
                        }
                    }

                    this.slotCoolDown[slot] = 0;
                    this.slotUsed[slot] = this.scratch[2] >> this.fixedShift;
                    // Parameter 3 is the flight animation, mirrored when facing left; an end frame
                    // of -1 falls back to the start frame.
                    this.itemSprites[slot].setAnimation(this.scratch[3] >> this.fixedShift, this.facingDir < 0);
                    this.slotStartFrame[slot] = this.scratch[4] >> this.fixedShift;
                    this.slotDuration[slot] = this.scratch[5] >> this.fixedShift;
                    if (this.scratch[6] >> this.fixedShift == -1) {
                        this.slotEndFrame[slot] = this.slotStartFrame[slot];
                    } else {
                        this.slotEndFrame[slot] = this.scratch[6] >> this.fixedShift;
                    }

                    this.slotFlag[slot] = this.scratch[9] >> this.fixedShift;
                    this.slotKind[slot] = this.scratch[10] >> this.fixedShift;
                    // Velocities keep the 3/4 scale of the fighter's own movement and are mirrored
                    // by facing: parameter 11 of 8 after the shift with facingDir -1 gives 8 * -1
                    // * 3 / 4 = -6. The anchor starts at the fighter's position plus the mirrored
                    // offset.
                    this.velX[slot * 2] = (this.scratch[11] >> this.fixedShift) * this.facingDir * 3 / 4;
                    this.velX[slot * 2 + 1] = (this.scratch[12] >> this.fixedShift) * 3 / 4;
                    this.velY[slot * 2] = this.scratch[13] >> this.fixedShift;
                    this.velY[slot * 2 + 1] = this.scratch[14] >> this.fixedShift;
                    this.accel[slot * 2] = (this.scratch[15] >> this.fixedShift) * this.facingDir;
                    this.accel[slot * 2 + 1] = this.scratch[16] >> this.fixedShift;
                    this.anchorX[slot * 2] = this.posX + (this.scratch[23] >> this.fixedShift) * this.facingDir;
                    this.anchorX[slot * 2 + 1] = this.posY + (this.scratch[24] >> this.fixedShift);
                    this.slotCount[slot] = this.scratch[19] >> this.fixedShift;
                    this.slotDamage[slot] = this.scratch[20] >> this.fixedShift;
                    this.slotHitsLeft[slot] = this.scratch[21] >> this.fixedShift;
                    this.slotPower[slot] = this.scratch[22] >> this.fixedShift;
                    this.slotBlock[slot] = this.scratch[26] >> this.fixedShift;
                    this.slotHitTick[slot] = 0;
                    this.slotActive[slot] = this.facingDir <= 0;
                    this.slotLive[slot] = true;
                    // scriptMap keeps raw parameters 29 to 32 for canHit and the opponent's
                    // hitInfo; the 81-entry hit definition starts at parameter 33 and so reads up
                    // to scratch[113], its last entry.
                    this.scriptMap[slot] = new int[4];

                    for (int index = 0; index < this.scriptMap[slot].length; ++index) {
                        this.scriptMap[slot][index] = this.scratch[index + 29];
                    }

                    this.hitScripts[slot] = this.remapParams(this.scratch, this.hitScripts[slot], 33);
                    break;
                case 36:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Removes only the first hit box carrying the given id.
                    for (slot = 0; slot < this.hitBoxIds.length; ++slot) {
                        if (this.hitBoxIds[slot] == this.scratch[2] >> this.fixedShift) {
                            this.hitBoxIds[slot] = 0;
                            break;
                        }
                    }
                    break;
                case 37:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 38:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 39:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.layer = this.scratch[2] >> this.fixedShift;
                    break;
                case 40:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // stanceCode and moveType take raw values here, matching applyParams; a raw 1
                    // keeps the current value.
                    if (this.scratch[2] != 1) {
                        this.stanceCode = this.scratch[2];
                    }

                    if (this.scratch[3] != 1) {
                        this.moveType = this.scratch[3];
                    }
                    break;
                case 41:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    slot = 0;

                    // Slot choice follows opcode 35 but uses hurtActive and hurtTimer; the chosen
                    // slot's timer restarts at 0.
                    for (int index = 0; index < this.hurtActive.length; ++index) {
                        if (this.hurtActive[index] == 0) {
                            slot = index;
                            break;
                        }

                        if (index == this.hurtActive.length - 1) {
                            slot = this.hurtTimer[0] > this.hurtTimer[1] ? 0 : 1;
                        }
                    }

                    GameCanvas.frozen = true;
                    this.hurtTimer[slot] = 0;
                    this.hurtActive[slot] = 1;
                    this.hurtDir[slot] = this.facingDir <= 0;
                    this.hurtBoxes[slot].setAnimation(this.scratch[2] >> this.fixedShift);
                    this.stunTimer = this.scratch[3] >> this.fixedShift;
                    this.opponent.stunTimer = this.stunTimer;
                    this.hurtPosition[slot * 2] = this.posX + (this.scratch[5] >> this.fixedShift) * this.facingDir;
                    this.hurtPosition[slot * 2 + 1] = this.posY + (this.scratch[6] >> this.fixedShift);
                    // Parameter 8 adjusts powerGauge, floored at 0 before the cap.
                    this.powerGauge = Math.max(this.powerGauge + (this.scratch[8] >> this.fixedShift), 0);
                    this.powerGauge = Math.min(this.powerGauge, this.maxPowerGauge);
                    break;
                case 42:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // The opponent's jumpTimer is one more than the parameter, so 5 gives 6; pushX
                    // and pushY go with it, and opcode 43 cancels the timer.
                    this.opponent.jumpTimer = (this.scratch[2] >> this.fixedShift) + 1;
                    this.opponent.pushX = this.scratch[4] >> this.fixedShift;
                    this.opponent.pushY = this.scratch[5] >> this.fixedShift;
                    break;
                case 43:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.opponent.jumpTimer = 0;
                    break;
                case 44:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Sign of parameter 3: positive makes the opponent face the same way as this
                    // fighter, negative the opposite way, and 0 leaves it.
                    if (this.scratch[3] >> this.fixedShift > 0) {
                        this.opponent.facingDir = this.facingDir;
                    } else if (this.scratch[3] >> this.fixedShift < 0) {
                        this.opponent.facingDir = -this.facingDir;
                    }
                    break;
                case 45:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Damage to the opponent follows opcode 21 with the flags one index later:
                    // parameter 5 of 1 is unscaled, otherwise this fighter's damageScale applies,
                    // and parameter 4 of 0 stops the opponent at 1 life.
                    if (this.scratch[5] >> this.fixedShift == 1) {
                        this.opponent.life = Math.max(
                                this.opponent.life + (this.scratch[2] >> this.fixedShift), 0);
                    } else {
                        this.opponent.life = Math.max(
                                this.opponent.life
                                        + (this.scratch[2] >> this.fixedShift) * this.damageScale
                                        / 100,
                                0);
                    }

                    if (this.scratch[4] >> this.fixedShift == 0 && this.opponent.life == 0) {
                        this.opponent.life = 1;
                    }

                    this.opponent.life = Math.min(this.opponent.life, this.opponent.maxLife);
                    break;
                case 46:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.opponent.powerGauge = Math.min(
                            this.opponent.powerGauge + (this.scratch[2] >> this.fixedShift),
                            this.opponent.maxPowerGauge);
                    this.opponent.powerGauge = Math.max(this.opponent.powerGauge, 0);
                    break;
                case 47:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Forces the opponent's state at once, with the same resets as a hit; the
                    // opponent's updateState is not re-entered.
                    this.opponent.stateChanged = true;
                    this.opponent.prevState = this.opponent.stateId;
                    this.opponent.stateId = this.scratch[2] >> this.fixedShift;
                    this.opponent.nextState = this.opponent.stateId;
                    this.opponent.stateTicks = 0;
                    ++this.opponent.stateVersion;
                    this.opponent.hitstunLeft = 0;
                    this.opponent.recoverLeft = 0;
                    break;
                case 48:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Adds a fixed-point delta. + binds tighter than >>, so the sum is shifted:
                    // velocityX 3 with parameter 6 gives (12 + 6) >> 2 = 4, and any fraction is
                    // dropped on every call.
                    this.opponent.velocityX = (this.opponent.velocityX << this.fixedShift) + this.scratch[2] >> this.fixedShift;
                    this.opponent.velocityY = (this.opponent.velocityY << this.fixedShift) + this.scratch[3] >> this.fixedShift;
                    break;
                case 49:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // A raw 1 keeps the current component, as in opcode 56.
                    if (this.scratch[2] != 1) {
                        this.opponent.velocityX = this.scratch[2] >> this.fixedShift;
                    }

                    if (this.scratch[3] != 1) {
                        this.opponent.velocityY = this.scratch[3] >> this.fixedShift;
                    }
                    break;
                case 50:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.facingDir = -this.facingDir;
                    break;
                case 51:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Adds to a script variable; parameter 2 is the index and 3 the amount, both
                    // shifted back to integers.
                    this.vars[this.scratch[2] >> this.fixedShift] += this.scratch[3] >> this.fixedShift;
                    break;
                case 52:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] != 0) {
                    }
                    break;
                case 53:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Sets a script variable with the same index rule as opcode 51.
                    this.vars[this.scratch[2] >> this.fixedShift] = this.scratch[3] >> this.fixedShift;
                    break;
                case 54:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Same fixed-point addition as opcode 48, applied to this fighter.
                    this.velocityX = (this.velocityX << this.fixedShift) + this.scratch[2] >> this.fixedShift;
                    this.velocityY = (this.velocityY << this.fixedShift) + this.scratch[3] >> this.fixedShift;
                    break;
                case 55:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    this.velocityX = (this.velocityX << this.fixedShift) * this.scratch[2] >> 14;
                    this.velocityY = (this.velocityY << this.fixedShift) * this.scratch[3] >> 14;
                    break;
                case 56:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    if (this.scratch[2] != 1) {
                        this.velocityX = this.scratch[2] >> this.fixedShift;
                    }

                    if (this.scratch[3] != 1) {
                        this.velocityY = this.scratch[3] >> this.fixedShift;
                    }
                    break;
                case 57:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    if (this.hitstunLeft > 0 && this.scratch[1] == 0) {
                        break;
                    }

                    // Body extents widen the push box and edge limits in updateBounds and
                    // clampPosition; statusTimer 1 keeps them until the end-of-frame reset.
                    this.statusTimer = 1;
                    this.bodyX = this.scratch[2] >> this.fixedShift;
                    this.bodyWidth = this.scratch[3] >> this.fixedShift;
                    this.bodyY = this.scratch[4] >> this.fixedShift;
                    this.bodyHeight = this.scratch[5] >> this.fixedShift;
                    break;
                case 58:
                    this.scratch = this.evaluateAll(this.frameScripts[scriptIndex], this.scratch);
                    // The header opcode skips the hitstun gate and applies every field through
                    // applyParams.
                    this.applyParams(this.scratch);
                    break;
                default:
                    break;
            }

            // Records parameter 0 for this step. A nonzero value blocks the step until scriptState
            // is reallocated on the next state entry, so such a command runs once per state; zero
            // lets it run every frame. Header calls (opcode 58, negative step) are never recorded.
            if (opcode != 58 && step != -1 && step != -2 && step != -3) {
                this.scriptState[step] = this.scratch[0];
            }

        }
    }

    public final int[] evaluateAll(int[][] scripts, int[] results) {
        // hasCollisionFlag describes only the current command's parameter list, since every call
        // resets it.
        this.hasCollisionFlag = false;

        // Each parameter script fills the result slot with the same index; a script starting with
        // 10 raises the flag and is evaluated from word 1, others from word 0.
        for (int index = 0; index < scripts.length; index++) {
            if (scripts[index][0] == 10) {
                this.hasCollisionFlag = true;
                results[index] = this.runScript(scripts[index], true);
            } else {
                results[index] = this.runScript(scripts[index], false);
            }
        }

        return results;
    }

    public final int runBytecode(IntStack code) {
        // Each tag/value pair is one entry, so length / 2 entries are processed and the value
        // stack needs at most that many slots.
        int length = code.size();
        this.valueStack.init(length / 2);

        for (int index = 0; index < length / 2; index++) {
            // Tag 8 pushes a value and tag 4 pops the top two and pushes the operator's result;
            // the expression's value is what remains on top.
            switch (code.readNext()) {
                case 4:
                    this.valueStack.push(this.applyBinaryOp(code.readNext(), this.valueStack));
                    break;
                case 8:
                    this.valueStack.push(code.readNext());
            }
        }

        return this.valueStack.pop();
    }

    public final int applyBinaryOp(int op, IntStack stack) {
        // rhs is the later operand and is popped first, so the sequence a, b, op computes a op b.
        int rhs = stack.pop();
        int lhs = stack.pop();
        switch (op) {
            case 0:
                // Logic ops count only positive values as true, so -4 is false; comparisons and
                // logic return truthValue (4, which is 1 in fixed point) or 0.
                if (lhs > 0 && rhs > 0) {
                    return this.truthValue;
                }

                return 0;
            case 1:
                if (lhs > 0 || rhs > 0) {
                    return this.truthValue;
                }

                return 0;
            case 2:
                if (lhs == rhs) {
                    return this.truthValue;
                }

                return 0;
            case 3:
                if (lhs != rhs) {
                    return this.truthValue;
                }

                return 0;
            case 4:
                if (lhs < rhs) {
                    return this.truthValue;
                }

                return 0;
            case 5:
                if (lhs <= rhs) {
                    return this.truthValue;
                }

                return 0;
            case 6:
                if (lhs > rhs) {
                    return this.truthValue;
                }

                return 0;
            case 7:
                if (lhs >= rhs) {
                    return this.truthValue;
                }

                return 0;
            case 8:
                return lhs + rhs;
            case 9:
                return lhs - rhs;
            case 10:
                // Fixed-point multiply: 8 * 12 >> 2 = 24, that is 2 * 3 = 6.
                return lhs * rhs >> this.fixedShift;
            case 11:
                // Fixed-point divide by shifting the divisor back: 24 / (8 >> 2) = 12, that is 6 /
                // 2 = 3.
                return lhs / (rhs >> this.fixedShift);
            case 12:
                // Both operands share the scale, so the remainder keeps it: 28 % 8 = 4, that is 7
                // mod 2 = 1.
                return lhs % rhs;
        }

        return 0;
    }

    /**
     * Reads player1's buttons. A button that is already on stays on while hitTimer is positive, so a
     * press during a hit survives the button's release.
     */
    public final void readButtons() {
        // Each field is refreshed from keysHeld when it is off or no hit latch runs; a button is
        // on when any bit of its mask is held.
        if (this.button6 == 0 || this.hitTimer <= 0) {
            this.button6 = (GameCanvas.keysHeld & 8200) != 0 ? this.truthValue : 0;
        }

        if (this.button4 == 0 || this.hitTimer <= 0) {
            this.button4 = (GameCanvas.keysHeld & 2052) != 0 ? this.truthValue : 0;
        }

        if (this.button2 == 0 || this.hitTimer <= 0) {
            this.button2 = (GameCanvas.keysHeld & 513) != 0 ? this.truthValue : 0;
        }

        if (this.button3 == 0 || this.hitTimer <= 0) {
            this.button3 = (GameCanvas.keysHeld & 1024) != 0 ? this.truthValue : 0;
        }

        if (this.button1 == 0 || this.hitTimer <= 0) {
            this.button1 = (GameCanvas.keysHeld & 256) != 0 ? this.truthValue : 0;
        }

        if (this.button8 == 0 || this.hitTimer <= 0) {
            this.button8 = (GameCanvas.keysHeld & 32770) != 0 ? this.truthValue : 0;
        }

        if (this.button9 == 0 || this.hitTimer <= 0) {
            this.button9 = (GameCanvas.keysHeld & 65536) != 0 ? this.truthValue : 0;
        }

        if (this.button7 == 0 || this.hitTimer <= 0) {
            this.button7 = (GameCanvas.keysHeld & 16384) != 0 ? this.truthValue : 0;
        }

        if (this.button5 == 0 || this.hitTimer <= 0) {
            this.button5 = (GameCanvas.keysHeld & 4112) != 0 ? this.truthValue : 0;
        }

        if (this.button0 == 0 || this.hitTimer <= 0) {
            this.button0 = (GameCanvas.keysHeld & 131072) != 0 ? this.truthValue : 0;
        }

        if (this.buttonStar == 0 || this.hitTimer <= 0) {
            this.buttonStar = (GameCanvas.keysHeld & 262144) != 0 ? this.truthValue : 0;
        }

        if (this.buttonPound == 0 || this.hitTimer <= 0) {
            this.buttonPound = (GameCanvas.keysHeld & 524288) != 0 ? this.truthValue : 0;
        }

    }

    public final void clearButtons() {
        // Only buttons 6 and 4 record a frame, which getButton query 15 compares against.
        if (this.button6 > 0) {
            this.lastUseTick[0] = GameCanvas.frameCounter;
        }

        if (this.button4 > 0) {
            this.lastUseTick[1] = GameCanvas.frameCounter;
        }

        this.button6 = 0;
        this.button4 = 0;
        this.button2 = 0;
        this.button3 = 0;
        this.button1 = 0;
        this.button8 = 0;
        this.button9 = 0;
        this.button7 = 0;
        this.button5 = 0;
        this.button0 = 0;
        this.buttonStar = 0;
        this.buttonPound = 0;
    }

    // Query 0 ignores held buttons, query 15 checks for a repeated press within 2-4 frames.
    public final int getButton(int button, int query) {
        // Query 0 reports nothing when the key state equals the previous one and no hit latch
        // runs, so a button held across frames counts only on the frame the keys changed.
        if (query == 0 && GameCanvas.keysPrevious == GameCanvas.keysHeld && this.hitTimer <= 0) {
            return 0;
        }

        // While no hit latch runs, updateState clears buttons each frame, so a held button leaves
        // lastUseTick one frame behind and the gap of 1 is too short. Example: held and cleared at
        // frame 100, released for 101 and 102, pressed at 103: 103 - 100 = 3 passes. Only buttons
        // 4 and 6 support this query.
        if (query == 15) {
            // lastUseTick is written only by clearButtons, and only while that button was on.
            if (button == 6 && this.button6 > 0 && GameCanvas.frameCounter - this.lastUseTick[0] >= 2
                    && GameCanvas.frameCounter - this.lastUseTick[0] <= 4) {
                return this.truthValue;
            }

            if (button == 4 && this.button4 > 0 && GameCanvas.frameCounter - this.lastUseTick[1] >= 2
                    && GameCanvas.frameCounter - this.lastUseTick[1] <= 4) {
                return this.truthValue;
            }

            return 0;
        }

        // Queries other than 0 and 15 return the button field directly; unknown button numbers
        // give 0.
        switch (button) {
            case 0:
                return this.button0;
            case 1:
                return this.button1;
            case 2:
                return this.button2;
            case 3:
                return this.button3;
            case 4:
                return this.button4;
            case 5:
                return this.button5;
            case 6:
                return this.button6;
            case 7:
                return this.button7;
            case 8:
                return this.button8;
            case 9:
                return this.button9;
            case 10:
                return this.buttonStar;
            case 11:
                return this.buttonPound;
            default:
                return 0;
        }
    }

    // Applies a state header; a value of 1 means "leave unchanged".
    public final void applyParams(int[] params) {
        // attackPower is set on every header, with no raw-1 exception, so a raw 1 gives 0;
        // applyHit adds it to superMeter.
        this.attackPower = params[0] >> this.fixedShift;
        if (params[2] != 1) {
            // stanceCode and moveType are stored raw, without the fixed-point shift.
            this.stanceCode = params[2];
        }

        if (params[3] != 1) {
            this.moveType = params[3];
        }

        // params[4] is the animation number, stored in xSpeed and applied unless a parameter
        // carried the collision marker.
        if (params[4] != 1) {
            this.xSpeed = params[4] >> this.fixedShift;
            if (!this.hasCollisionFlag) {
                this.body.setAnimation(this.xSpeed, this.facingDir < 0);
            }
        }

        if (params[5] != 1) {
            this.control = params[5] >> this.fixedShift;
        }

        if (params[6] != 1) {
            this.layer = params[6] >> this.fixedShift;
        }

        if (params[7] != 1) {
            this.velocityX = params[7] >> this.fixedShift;
        }

        if (params[8] != 1) {
            this.velocityY = params[8] >> this.fixedShift;
        }

        // params[9] is added to powerGauge with no raw-1 exception (a raw 1 shifts to 0) and the
        // gauge is clamped to 0..maxPowerGauge.
        this.powerGauge += params[9] >> this.fixedShift;
        this.powerGauge = Math.max(this.powerGauge, 0);
        this.powerGauge = Math.min(this.powerGauge, this.maxPowerGauge);
        // Turns around on the first tick when params[10] is positive and the opponent is behind:
        // distance -30 flips facingDir 1 to -1. distance is the stored value from the end of the
        // last outermost update or from readProperty 25.
        if (params[10] >> this.fixedShift > 0 && this.distance < 0 && this.stateTicks == 0) {
            this.facingDir = -this.facingDir;
        }

    }

    /**
     * Writes an (x, y) pair at out[index]. 92 places it relative to the owner and 96 relative to
     * its opponent, both mirrored by facing. 104 is absolute, 108 is measured from 240, and 68 and
     * 100 choose between these by facing. Other anchors leave out unchanged.
     */
    public final void computePosition(Player2 owner, int[] out, int anchor, int dx, int dy, int index) {
        // Example for 92: posX 200, dx 10 and facingDir -1 give x 190 and y posY + dy. For 68
        // while facing left, dx 10 gives 240 - 10 = 230.
        switch (anchor) {
            case 68:
                if (owner.facingDir < 0) {
                    out[index] = 240 + dx * owner.facingDir;
                    out[index + 1] = dy;
                } else {
                    out[index] = dx;
                    out[index + 1] = dy;
                }
                break;
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 93:
            case 94:
            case 95:
            default:
                break;
            case 92:
                out[index] = owner.posX + dx * owner.facingDir;
                out[index + 1] = owner.posY + dy;
                break;
            case 96:
                out[index] = owner.opponent.posX + dx * owner.opponent.facingDir;
                out[index + 1] = owner.opponent.posY + dy;
                break;
            case 100:
                if (owner.facingDir > 0) {
                    out[index] = 240 + dx;
                    out[index + 1] = dy;
                } else {
                    out[index] = dx * owner.facingDir;
                    out[index + 1] = dy;
                }
                break;
            case 104:
                out[index] = dx;
                out[index + 1] = dy;
                break;
            case 108:
                out[index] = 240 + dx;
                out[index + 1] = dy;
        }

    }

    // Keeps the fighter inside the screen, separates overlapping fighters and scrolls the camera.
    public final void clampPosition() {
        // The screen is 240 wide. This runs only when the fighter moved since prevX was set.
        if (this.posX != this.prevX) {
            // The limit is the fighter's back extent: facing right, constants[3] >> 2 plus
            // bodyWidth; facing left, constants[4] >> 2 plus bodyX. Example: a limit of 10 with
            // cameraX -50 sets posX 60, which is screen x 10.
            if (this.posX + GameCanvas.cameraX < (this.facingDir > 0 ? (this.constants[3] >> this.fixedShift)
                    + this.bodyWidth
                    : (this.constants[4] >> this.fixedShift) + this.bodyX)) {
                this.posX = -GameCanvas.cameraX
                        + (this.facingDir > 0 ? (this.constants[3] >> this.fixedShift) + this.bodyWidth
                        : (this.constants[4] >> this.fixedShift) + this.bodyX);
            } else if (this.posX + GameCanvas.cameraX > 240
                    - (this.facingDir < 0 ? (this.constants[3] >> this.fixedShift) + this.bodyWidth
                    : (this.constants[4] >> this.fixedShift) + this.bodyX)) {
                // The right edge mirrors it: 240 minus the extent chosen the other way round by
                // facing.
                this.posX = -GameCanvas.cameraX + 240
                        - (this.facingDir < 0
                        ? (this.constants[3] >> this.fixedShift) + this.bodyWidth
                        : (this.constants[4] >> this.fixedShift) + this.bodyX);
            }

            // The push box is rebuilt from the clamped position before the overlap test uses it.
            this.updateBounds();
            if (GameCanvas.frameCounter != 0 && this.canMove && this.opponent.canMove) {
                // Pushes the fighters apart one unit each per pass until their push boxes stop
                // touching. Equal positions move playerOne left and playerTwo right whichever
                // fighter this is; otherwise the fighter on the left moves left. Only hitX follows
                // the move, since widths and y do not change.
                while (this.overlaps(this.hitX, this.hitY, this.hitW, this.hitH, this.opponent.hitX,
                        this.opponent.hitY, this.opponent.hitW, this.opponent.hitH)) {
                    if (this.posX == this.opponent.posX) {
                        --GameCanvas.playerOne.posX;
                        ++GameCanvas.playerTwo.posX;
                    } else if (this.posX - this.opponent.posX < 0) {
                        --this.posX;
                        --this.hitX;
                        ++this.opponent.posX;
                        ++this.opponent.hitX;
                    } else {
                        ++this.posX;
                        ++this.hitX;
                        --this.opponent.posX;
                        --this.opponent.hitX;
                    }
                }
            }

            // More than half a screen (120) apart, the view follows their midpoint. Closer than
            // that, it scrolls when this fighter is within 60 of either edge. Either way the
            // scroll is at most 30 per call.
            if (Math.abs(this.opponent.posX - this.posX) > 120) {
                // Left branch: the midpoint is left of the screen centre and neither fighter is at
                // its left limit, so cameraX grows by the gap, at most 30. Example: midpoint 100
                // with cameraX -40 puts the centre at 160, a gap of 60, so cameraX becomes -10.
                if ((this.opponent.posX + this.posX) / 2 < 120 - GameCanvas.cameraX
                        && this.posX - GameCanvas.cameraX != (this.facingDir > 0 ? (this.constants[3] >> this.fixedShift)
                        + this.bodyWidth
                        : (this.constants[4] >> this.fixedShift) + this.bodyX)
                        && this.opponent.posX - GameCanvas.cameraX != (this.facingDir > 0
                        ? (this.constants[3] >> this.fixedShift)
                        : (this.constants[4] >> this.fixedShift) + this.bodyX)) {
                    GameCanvas.cameraX = GameCanvas.cameraX
                            + Math.min(Math.abs((this.opponent.posX + this.posX) / 2
                                    - (120 - GameCanvas.cameraX)), 30);
                } else if ((this.opponent.posX + this.posX) / 2 > 120 - GameCanvas.cameraX
                        && this.posX - GameCanvas.cameraX != 240 - (this.facingDir < 0
                        ? (this.constants[3] >> this.fixedShift) + this.bodyWidth
                        : (this.constants[4] >> this.fixedShift) + this.bodyX)
                        && this.opponent.posX - GameCanvas.cameraX != 240 - (this.facingDir < 0
                        ? (this.constants[3] >> this.fixedShift) + this.bodyWidth
                        : (this.constants[4] >> this.fixedShift) + this.bodyX)) {
                    GameCanvas.cameraX = GameCanvas.cameraX
                            - Math.min(Math.abs((this.opponent.posX + this.posX) / 2
                                    - (120 - GameCanvas.cameraX)), 30);
                }
            } else if (this.posX + GameCanvas.cameraX < 60 && GameCanvas.cameraX < 0) {
                GameCanvas.cameraX = GameCanvas.cameraX + Math.min(Math.abs(60 - GameCanvas.cameraX - this.posX), 30);
            } else if (this.posX + GameCanvas.cameraX > 180 && GameCanvas.cameraX > -240) {
                GameCanvas.cameraX = GameCanvas.cameraX - Math.min(Math.abs(180 - GameCanvas.cameraX - this.posX), 30);
            }

            // cameraX stays within -240..0, so with the 240-wide screen a fighter on screen has
            // posX between 0 and 480.
            GameCanvas.cameraX = Math.min(GameCanvas.cameraX, 0);
            GameCanvas.cameraX = Math.max(GameCanvas.cameraX, -240);
            // When the opponent is against an edge in moveType 20 and still moving into it, this
            // fighter is moved back by the same 3/4-scaled velocity. Stance codes 8 and 12 and the
            // listed hitInfo[1] values are excluded.
            if (this.opponent.posX
                    + GameCanvas.cameraX >= 240 - (this.opponent.facingDir < 0
                    ? (this.opponent.constants[3] >> this.fixedShift)
                    + this.opponent.bodyWidth
                    : (this.opponent.constants[4] >> this.fixedShift)
                    + this.opponent.bodyX)) {
                if (this.opponent.facingDir < 0 && this.opponent.velocityX < 0
                        && this.opponent.moveType == 20 && this.opponent.stanceCode != 8
                        && this.opponent.hitInfo[1] != 232 && this.opponent.hitInfo[1] != 236
                        && this.opponent.hitInfo[1] != 240 && this.opponent.hitInfo[1] != 244
                        && this.opponent.stanceCode != 12) {
                    this.posX += this.opponent.velocityX * 3 / 4 * this.facingDir;
                } else if (this.opponent.facingDir > 0 && this.opponent.velocityX > 0
                        && this.opponent.moveType == 20 && this.opponent.stanceCode != 8
                        && this.opponent.hitInfo[1] != 232 && this.opponent.hitInfo[1] != 236
                        && this.opponent.hitInfo[1] != 240 && this.opponent.hitInfo[1] != 244
                        && this.opponent.stanceCode != 12) {
                    this.posX -= this.opponent.velocityX * 3 / 4 * this.facingDir;
                }
            } else if (this.opponent.posX + GameCanvas.cameraX <= (this.opponent.facingDir > 0
                    ? (this.opponent.constants[3] >> this.fixedShift) + this.opponent.bodyWidth
                    : (this.opponent.constants[4] >> this.fixedShift) + this.opponent.bodyX)) {
                if (this.opponent.facingDir < 0 && this.opponent.velocityX > 0
                        && this.opponent.moveType == 20 && this.opponent.stanceCode != 8
                        && this.opponent.hitInfo[1] != 232 && this.opponent.hitInfo[1] != 236
                        && this.opponent.hitInfo[1] != 240 && this.opponent.hitInfo[1] != 244
                        && this.opponent.stanceCode != 12) {
                    this.posX -= this.opponent.velocityX * 3 / 4 * this.facingDir;
                } else if (this.opponent.facingDir > 0 && this.opponent.velocityX < 0
                        && this.opponent.moveType == 20 && this.opponent.stanceCode != 8
                        && this.opponent.hitInfo[1] != 232 && this.opponent.hitInfo[1] != 236
                        && this.opponent.hitInfo[1] != 240 && this.opponent.hitInfo[1] != 244
                        && this.opponent.stanceCode != 12) {
                    this.posX += this.opponent.velocityX * 3 / 4 * this.facingDir;
                }
            }

        }
    }

    public final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Any zero width or height means no box. Edges are inclusive: x1 0 with w1 10 touches x2
        // 10.
        if (w1 != 0 && h1 != 0 && w2 != 0 && h2 != 0) {
            return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2;
        }
        return false;
    }

    /**
     * Rebuilds the push box and the distances to the edges. stanceCode 8 uses constants[5] and [6]
     * in place of [3] and [4]. leftBound is the room behind the fighter and rightBound the room in
     * front, on the 240-wide screen.
     */
    public final void updateBounds() {
        if (this.stanceCode != 8) {
            if (this.facingDir > 0) {
                // Facing right, the box starts constants[3] >> 2 plus bodyHeight behind posX: posX
                // 200 with constants[3] 40 and bodyHeight 0 gives hitX 190. hitW always spans both
                // extents whatever the facing.
                this.hitX = this.posX - ((this.constants[3] >> this.fixedShift) + this.bodyHeight);
                // leftBound and rightBound are measured in screen coordinates (posX + cameraX) and
                // swap formulas when facing left.
                this.leftBound = this.posX + GameCanvas.cameraX - (this.constants[3] >> this.fixedShift);
                this.rightBound = 240 - (this.posX + GameCanvas.cameraX) - (this.constants[4] >> this.fixedShift);
            } else {
                this.hitX = this.posX - ((this.constants[4] >> this.fixedShift) + this.bodyY);
                this.leftBound = 240 - (this.posX + GameCanvas.cameraX) - (this.constants[3] >> this.fixedShift);
                this.rightBound = this.posX + GameCanvas.cameraX - (this.constants[4] >> this.fixedShift);
            }

            this.hitW = (this.constants[3] >> this.fixedShift) + this.bodyHeight
                    + (this.constants[4] >> this.fixedShift) + this.bodyY;
        } else if (this.stanceCode == 8) {
            if (this.facingDir > 0) {
                this.hitX = this.posX - ((this.constants[5] >> this.fixedShift) + this.bodyHeight);
                this.leftBound = this.posX + GameCanvas.cameraX - (this.constants[5] >> this.fixedShift);
                this.rightBound = 240 - (this.posX + GameCanvas.cameraX) - (this.constants[6] >> this.fixedShift);
            } else {
                this.hitX = this.posX - ((this.constants[6] >> this.fixedShift) + this.bodyY);
                this.leftBound = 240 - (this.posX + GameCanvas.cameraX) - (this.constants[5] >> this.fixedShift);
                this.rightBound = this.posX + GameCanvas.cameraX - (this.constants[6] >> this.fixedShift);
            }

            this.hitW = (this.constants[5] >> this.fixedShift) + this.bodyHeight
                    + (this.constants[6] >> this.fixedShift) + this.bodyY;
        }

        // The vertical extent uses constants[7] for both offset and height, whatever the stance.
        this.hitY = this.posY + (this.constants[7] >> this.fixedShift);
        this.hitH = this.constants[7] >> this.fixedShift;
    }

    // Resolves a hit from a melee attack (fromProjectile false) or from a projectile slot.
    public final void applyHit(short[] hitData, boolean fromProjectile, int slot) {
        // A hit needs the opponent's block or grab flags to let it through and a stance match. It
        // also needs one of three: superMeter plus attackPower at most 15, this attacker grabbed,
        // or an opponent that isn't locked. superMeter grows by attackPower for each hit that
        // leaves the opponent locked, and is cleared while the opponent is outside moveType 20.
        if (this.canHit(fromProjectile, slot)
                && this.matchesStance(hitData)
                && (this.superMeter + this.attackPower <= 15 || this.grabbed
                || this.opponent.lockedFlag == 0)) {
            // Melee hits set moveContact. Projectile hits use up one count of the slot and stop it at
            // 0.
            if (!fromProjectile) {
                this.moveContact = 1;
                ++this.stateVersion;
            } else {
                this.slotHitTick[slot] = GameCanvas.frameCounter;
                --this.slotCount[slot];
                if (this.slotCount[slot] <= 0) {
                    this.slotLive[slot] = false;
                }
            }

            // The opponent gets a fresh array of the four attack values from the slot's scriptMap
            // or from defaultHit; clampPosition later reads hitInfo[1].
            this.opponent.hitInfo = new int[4];

            for (int index = 0; index < this.opponent.hitInfo.length; index++) {
                if (fromProjectile) {
                    this.opponent.hitInfo[index] = this.scriptMap[slot][index];
                } else {
                    this.opponent.hitInfo[index] = this.defaultHit[index];
                }
            }

            int effect = 0;

            // Effect slot: the first unused one, else slot 0 if its hurtTick is higher, otherwise
            // slot 1.
            for (int index = 0; index < this.hurtUsed.length; ++index) {
                if (this.hurtUsed[index] == 0) {
                    effect = index;
                    break;
                }

                if (index == this.hurtUsed.length - 1) {
                    effect = this.hurtTick[0] > this.hurtTick[1] ? 0 : 1;
                }
            }

            this.hurtUsed[effect] = 1;
            // The effect sits at the opponent's x plus hitData[19], mirrored by the opponent's
            // facing; its y is the projectile's anchor y or this fighter's posY, plus hitData[20].
            this.hurtPos[effect * 2] = this.opponent.posX + hitData[19] * this.opponent.facingDir;
            if (fromProjectile) {
                this.hurtPos[effect * 2 + 1] = this.anchorX[slot * 2 + 1] + hitData[20];
            } else {
                this.hurtPos[effect * 2 + 1] = this.posY + hitData[20];
            }

            this.hurtTick[effect] = 0;
            this.hurtFlag[effect] = this.facingDir <= 0;
            // Guard case: hitData[5], [6] and [7] allow guarding in stances 0, 4 and 8, the
            // opponent must be in a state from 120 to 158, and an invincible attacker cannot be
            // guarded. Example: hitData[6] 1 with the opponent in stance 4 and state 140 is
            // guarded and sends it to state 151.
            if ((hitData[5] == 1 && this.opponent.stanceCode == 0
                    || hitData[6] == 1 && this.opponent.stanceCode == 4
                    || hitData[7] == 1 && this.opponent.stanceCode == 8)
                    && this.opponent.stateId > 119 && this.opponent.stateId < 159
                    && !this.invincible) {
                if (fromProjectile) {
                    // A guarded projectile waits hitData[15] frames before it can hit again.
                    this.hitCooldown[slot] = hitData[15];
                } else {
                    this.moveGuarded = 1;
                    // recoverLeft and hitTimer end one and two frames after hitstunLeft:
                    // hitData[15] of 10 gives 10, 11 and 12. While hitTimer is positive,
                    // readButtons keeps buttons latched.
                    this.hitstunLeft = hitData[15];
                    this.recoverLeft = this.hitstunLeft + 1;
                    this.hitTimer = this.hitstunLeft + 2;
                }

                // A guarded hit forces the opponent into 150, 151 or 152 by stance; stance 12
                // keeps its stateId but the state still restarts.
                this.opponent.stunTicks = hitData[16];
                this.opponent.stateChanged = true;
                this.opponent.prevState = this.opponent.stateId;
                if (this.opponent.stanceCode == 0) {
                    this.opponent.stateId = 150;
                } else if (this.opponent.stanceCode == 4) {
                    this.opponent.stateId = 151;
                } else if (this.opponent.stanceCode == 8) {
                    this.opponent.stateId = 152;
                }

                this.opponent.stateTicks = 0;
                ++this.opponent.stateVersion;
                this.opponent.nextState = this.opponent.stateId;
                this.opponent.hitstunLeft = 0;
                this.opponent.recoverLeft = 0;
                this.hurtSprites[effect].setAnimation(1);
                // Guard damage is hitData[12], gauge gains are [71] for the attacker and [73] for
                // the defender, and hitData[67] of 0 leaves a guarding opponent at 1 life instead
                // of 0.
                this.opponent.life = Math.max(this.opponent.life - hitData[12], 0);
                this.powerGauge = Math.max(this.powerGauge + hitData[71], 0);
                this.opponent.powerGauge = Math.max(this.opponent.powerGauge + hitData[73], 0);
                if (hitData[67] == 0 && this.opponent.life == 0) {
                    this.opponent.life = 1;
                }
            } else {
                if (fromProjectile) {
                    // A landed projectile gets cooldown hitData[13] and a slotMark for operand 9;
                    // vars[35] grows by 4 just as for a melee hit.
                    this.hitCooldown[slot] = hitData[13];
                    this.slotMark[slot] = 1;
                    this.vars[35] += 4;
                } else {
                    this.moveHit = 1;
                    this.vars[35] += 4;
                    this.hitstunLeft = hitData[13];
                    this.recoverLeft = this.hitstunLeft + 1;
                    this.hitTimer = this.hitstunLeft + 2;
                }

                if (this.opponent.moveType == 20) {
                    // While the opponent is in moveType 20, the first hit counts 2 and each later
                    // one adds hitData[69]: with 1 the count runs 2, 3, 4.
                    if (this.comboHits == 0) {
                        this.comboHits = 2;
                    } else {
                        this.comboHits += hitData[69];
                    }
                }

                this.opponent.lockedFlag = hitData[52];
                this.opponent.stunTicks = hitData[14];
                this.hurtSprites[effect].setAnimation(0);
                this.opponent.stateChanged = true;
                this.opponent.prevState = this.opponent.stateId;
                // State choice: with lockedFlag 0 and any stance but 8 the inner test fails and
                // the state is 5000; lockedFlag nonzero or stance 8 gives 5020, where hitData[58]
                // of 1 sets the lock.
                if (this.opponent.lockedFlag == 0 && this.opponent.stanceCode != 8) {
                    if (this.opponent.lockedFlag != 0 && this.opponent.stanceCode != 0) {
                        if (this.opponent.lockedFlag == 0 || this.opponent.stanceCode == 4) {
                            this.opponent.stateId = 5010;
                        }
                    } else {
                        this.opponent.stateId = 5000;
                    }
                } else {
                    this.opponent.stateId = 5020;
                    if (hitData[58] == 1) {
                        this.opponent.lockedFlag = 1;
                    }
                }

                this.opponent.nextState = this.opponent.stateId;
                this.opponent.stateTicks = 0;
                ++this.opponent.stateVersion;
                this.opponent.hitstunLeft = 0;
                this.opponent.recoverLeft = 0;
                // Hit damage is hitData[11]; hitData[66] of 0 keeps the opponent at 1 life.
                this.opponent.life = Math.max(this.opponent.life - hitData[11], 0);
                if (hitData[66] == 0 && this.opponent.life == 0) {
                    this.opponent.life = 1;
                }

                // Each hit that leaves the opponent locked raises superMeter by attackPower, which
                // the entry test caps.
                if (this.opponent.lockedFlag == 1) {
                    this.superMeter += this.attackPower;
                }

                GameCanvas.shakeTime = hitData[74];
                GameCanvas.shakeAmp = hitData[76];
                // jumpForceX follows the sign of the opponent's distance: hitData[53] 6 with
                // distance -20 gives -6. The opponent's opcode 18 turns these into velocity.
                this.opponent.jumpForceX = hitData[53]
                        * (this.opponent.distance >= 0 ? 1 : -1);
                this.opponent.jumpForceY = hitData[54];
                this.powerGauge = Math.max(this.powerGauge + hitData[70], 0);
                this.opponent.powerGauge = Math.max(this.opponent.powerGauge + hitData[72], 0);
                // Facing changes: hitData[45] -1 flips this fighter, [46] copies (1) or opposes
                // (-1) the opponent's facing, and [47] 1 turns the opponent around when this
                // fighter is behind it.
                if (hitData[45] == -1) {
                    this.facingDir = -this.facingDir;
                }

                if (hitData[46] == 1) {
                    this.facingDir = this.opponent.facingDir;
                } else if (hitData[46] == -1) {
                    this.facingDir = -this.opponent.facingDir;
                }

                if (hitData[47] == 1 && this.opponent.distance < 0) {
                    this.opponent.facingDir = -this.opponent.facingDir;
                }
            }

            if (!fromProjectile) {
                this.layer = hitData[43];
            }

            this.opponent.layer = hitData[44];
            this.opponent.life = Math
                    .min(this.opponent.life, this.opponent.maxLife);
            this.powerGauge = Math.min(this.powerGauge, this.maxPowerGauge);
            this.opponent.powerGauge = Math.min(this.opponent.powerGauge,
                    this.opponent.maxPowerGauge);
            // Stored values scale by both percentages: hitData[57] 20 with knockbackScale 100 and
            // damageScale 50 gives 20 * 5000 / 10000 = 10. The product is formed before dividing,
            // so small values survive truncation.
            this.opponent.autoTurn = hitData[68];
            this.opponent.damageBase = hitData[57]
                    * (this.knockbackScale * this.opponent.damageScale) / 10000;
            this.opponent.altY = hitData[9];
            this.opponent.hitEffect = hitData[10];
            this.opponent.hurtX = hitData[22];
            this.opponent.hurtY = hitData[23];
            this.opponent.leftX = hitData[11]
                    * (this.knockbackScale * this.opponent.damageScale) / 10000;
            this.opponent.rightX = hitData[12]
                    * (this.knockbackScale * this.opponent.damageScale) / 10000;
            this.opponent.topY = hitData[25];
            this.opponent.bottomY = hitData[24];
            this.opponent.stepX = hitData[29];
            this.opponent.colorIdx = hitData[31];
            this.opponent.screenX = hitData[8];
            this.opponent.bgSoundIdx = hitData[77];
            this.opponent.hitType = hitData[79];
            // The round is already decided, so life changes from this hit are undone on both
            // fighters.
            if (this.phase == 3) {
                this.life = this.savedLife;
                this.opponent.life = this.opponent.savedLife;
            }

            // Knockback follows the opponent's new state: 5000 or 5080 while alive use
            // hitData[26], [32] and [33]; states 130 to 158 while alive use [27] and [34] with no
            // vertical force; 5020, 5090 or zero life use [28], [35] and [36]. kickForce keeps its
            // sign when the fighters face opposite ways, such as 1 against -1.
            if (this.opponent.stateId != 5000 && this.opponent.stateId != 5080
                    || this.opponent.life <= 0) {
                if (this.opponent.stateId > 129 && this.opponent.stateId < 159
                        && this.opponent.life > 0) {
                    this.opponent.stanceTimer = hitData[27];
                    this.opponent.kickForce = hitData[34]
                            * (this.facingDir == -this.opponent.facingDir ? 1 : -1);
                    this.opponent.kickForceY = 0;
                } else if (this.opponent.stateId == 5020
                        || this.opponent.stateId == 5090 || this.opponent.life <= 0) {
                    this.opponent.stanceTimer = hitData[28];
                    this.opponent.kickForce = hitData[35]
                            * (this.facingDir == -this.opponent.facingDir ? 1 : -1);
                    this.opponent.kickForceY = hitData[36];
                }
            } else {
                this.opponent.stanceTimer = hitData[26];
                this.opponent.kickForce = hitData[32]
                        * (this.facingDir == -this.opponent.facingDir ? 1 : -1);
                this.opponent.kickForceY = hitData[33];
            }

            // hitData[51] 1 forces a melee target into 5000 when moveHit is set, which may be left
            // from an earlier hit in the same state.
            if (hitData[51] == 1 && this.moveHit == 1 && !fromProjectile) {
                this.opponent.stateChanged = true;
                this.opponent.prevState = this.opponent.stateId;
                this.opponent.stateId = 5000;
                this.opponent.nextState = this.opponent.stateId;
                this.opponent.stateTicks = 0;
                ++this.opponent.stateVersion;
                this.opponent.hitstunLeft = 0;
                this.opponent.recoverLeft = 0;
            }

            // hitData[48] and [49] give new states for this attacker and the opponent; negative
            // values leave the state alone. The switch happens only when moveHit is set or the hit
            // came from a projectile.
            if (this.moveHit == 1 || fromProjectile) {
                // A new attacker state re-enters updateState while scripts run, as opcode 4 does;
                // the opponent's new state waits for its own update.
                if (hitData[48] >= 0) {
                    this.prevState = this.stateId;
                    this.stateId = hitData[48];
                    this.nextState = this.stateId;
                    this.stateTicks = 0;
                    ++this.stateVersion;
                    this.hitstunLeft = 0;
                    this.recoverLeft = 0;
                    if (this.inScript) {
                        ++this.nesting;
                        this.updateState();
                        --this.nesting;
                    }
                }

                if (hitData[49] >= 0) {
                    this.opponent.prevState = this.opponent.stateId;
                    this.opponent.stateId = hitData[49];
                    this.opponent.nextState = this.opponent.stateId;
                    this.opponent.stateTicks = 0;
                    ++this.opponent.stateVersion;
                    this.opponent.hitstunLeft = 0;
                    this.opponent.recoverLeft = 0;
                }
            }

            // A spent projectile with slotFlag set switches to its start animation when one was
            // given (not -1), otherwise frees its slot; either way it stops moving.
            if (fromProjectile && this.slotCount[slot] <= 0 && this.slotFlag[slot] != 0) {
                if (this.slotStartFrame[slot] != -1) {
                    this.itemSprites[slot].setAnimation(this.slotStartFrame[slot], this.facingDir < 0);
                } else {
                    this.slotUsed[slot] = 0;
                    this.scriptMap[slot] = null;
                    this.hitScripts[slot] = null;
                }

                this.velX[slot * 2] = 0;
                this.velX[slot * 2 + 1] = 0;
                this.accel[slot * 2] = 0;
                this.accel[slot * 2 + 1] = 0;
            }

            // The opponent loses canTurn and cooldown until its timers run out again, and skips
            // its next timer and input pass.
            this.opponent.canTurn = 0;
            this.opponent.cooldown = 0;
            this.opponent.updated = true;
            // A melee hit uses up the pending grab so it connects once; a rejected hit keeps it
            // for checkGrab to try again.
            if (!fromProjectile) {
                this.pendingScript = null;
                this.pendingHitFlag = false;
            }

        }
    }

    /**
     * A pending hit from opcode 15 connects, only in moveType 8, when either attack box of this body
     * overlaps the opponent's body box. slot -1 is never used as an index on the melee path.
     */
    public final void checkGrab() {
        if (this.pendingHitFlag) {
            if (this.moveType == 8 && (this.overlaps(this.body.attackBox[0],
                    this.body.attackBox[1], this.body.attackBox[2], this.body.attackBox[3],
                    this.opponent.body.bodyBox[0], this.opponent.body.bodyBox[1],
                    this.opponent.body.bodyBox[2], this.opponent.body.bodyBox[3])
                    || this.overlaps(this.body.attackBox2[0], this.body.attackBox2[1],
                    this.body.attackBox2[2], this.body.attackBox2[3],
                    this.opponent.body.bodyBox[0], this.opponent.body.bodyBox[1],
                    this.opponent.body.bodyBox[2], this.opponent.body.bodyBox[3]))) {
                // applyHit clears pendingScript only when the hit passes its checks; otherwise the
                // same pending hit is tried again on later calls.
                this.applyHit(this.pendingScript, false, -1);
            }

        }
    }

    public final void updateHitboxes() {
        // Each live slot not cooling down is first tested against the opponent's projectiles, then
        // against the opponent's body.
        for (int slot = 0; slot < this.slotUsed.length; slot++) {
            if (this.slotUsed[slot] != 0 && this.hitCooldown[slot] <= 0
                    && this.slotLive[slot]) {
                for (int other = 0; other < this.opponent.slotUsed.length; ++other) {
                    if (this.opponent.slotUsed[other] != 0
                            && this.overlaps(this.itemSprites[slot].bodyBox[0],
                            this.itemSprites[slot].bodyBox[1],
                            this.itemSprites[slot].bodyBox[2],
                            this.itemSprites[slot].bodyBox[3],
                            this.opponent.itemSprites[other].bodyBox[0],
                            this.opponent.itemSprites[other].bodyBox[1],
                            this.opponent.itemSprites[other].bodyBox[2],
                            this.opponent.itemSprites[other].bodyBox[3])) {
                        // Only slots with slotFlag lose a hit per overlapping opponent projectile;
                        // once slotHitsLeft is at or below 0, the projectile switches to
                        // slotEndFrame or is freed, and stops moving.
                        if (this.slotFlag[slot] != 0) {
                            --this.slotHitsLeft[slot];
                        }

                        if (this.slotHitsLeft[slot] <= 0) {
                            if (this.slotEndFrame[slot] != -1) {
                                this.itemSprites[slot].setAnimation(this.slotEndFrame[slot]);
                            } else {
                                this.slotUsed[slot] = 0;
                                this.scriptMap[slot] = null;
                                this.hitScripts[slot] = null;
                            }

                            this.velX[slot * 2] = 0;
                            this.velX[slot * 2 + 1] = 0;
                            this.accel[slot * 2] = 0;
                            this.accel[slot * 2 + 1] = 0;
                        }
                    }
                }

                // A body hit needs more than slotDamage plus hitCooldown frames since the last
                // one: slotHitTick 100 and slotDamage 5 allow frame 106 onward. A slot freed by
                // the clash above fails the slotUsed test.
                if (GameCanvas.frameCounter - this.slotHitTick[slot] > this.slotDamage[slot]
                        + this.hitCooldown[slot]
                        && this.slotUsed[slot] != 0
                        && (this.overlaps(this.itemSprites[slot].attackBox[0], this.itemSprites[slot].attackBox[1],
                        this.itemSprites[slot].attackBox[2], this.itemSprites[slot].attackBox[3],
                        this.opponent.body.bodyBox[0], this.opponent.body.bodyBox[1],
                        this.opponent.body.bodyBox[2], this.opponent.body.bodyBox[3])
                        || this.overlaps(this.itemSprites[slot].attackBox2[0],
                        this.itemSprites[slot].attackBox2[1],
                        this.itemSprites[slot].attackBox2[2],
                        this.itemSprites[slot].attackBox2[3],
                        this.opponent.body.bodyBox[0], this.opponent.body.bodyBox[1],
                        this.opponent.body.bodyBox[2], this.opponent.body.bodyBox[3]))) {
                    this.applyHit(this.hitScripts[slot], true, slot);
                }
            }
        }

    }

    // Builds a hit definition from evaluated parameters; some fields fall back to earlier ones.
    public final short[] remapParams(int[] params, short[] previous, int start) {
        // The 81 entries come from params[start] onward: start 6 for opcode 15 reads
        // scratch[6..86], start 33 for opcode 35 reads scratch[33..113].
        short[] result = new short[81];

        for (int index = 0; index < result.length; index++) {
            // Fallbacks reuse entries already filled, since the loop runs in index order. A
            // shifted -1 copies an earlier entry: params[start + 15] of -4 gives -1, so result[15]
            // = result[13]. A raw 1 copies an earlier entry or a default, 240 for index 41 and 320
            // for 42.
            if (index == 9 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[8];
            } else if (index == 10 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[8];
            } else if (index == 15 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[13];
            } else if (index == 16 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[14];
            } else if (index == 18 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[17];
            } else if (index == 23 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[22];
            } else if (index == 25 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[24];
            } else if (index == 27 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[26];
            } else if (index == 28 && params[index + start] >> this.fixedShift == -1) {
                result[index] = result[26];
            } else if (index == 34 && params[index + start] == 1) {
                result[index] = result[32];
            } else if (index == 37 && params[index + start] == 1) {
                result[index] = result[35];
            } else if (index == 38 && params[index + start] == 1) {
                result[index] = result[36];
            } else if (index == 41 && params[index + start] == 1) {
                result[index] = 240;
            } else if (index == 42 && params[index + start] == 1) {
                result[index] = 320;
            } else if (index == 48 && params[index + start] >> this.fixedShift == -5) {
                result[index] = -5;
            } else if (index == 49 && params[index + start] >> this.fixedShift == -5) {
                result[index] = -5;
            } else if (index == 58 && params[index + start] == 1) {
                result[index] = result[52];
            } else if (index == 61 && params[index + start] == 1) {
                result[index] = result[26];
            } else if (index == 67 && params[index + start] == 1) {
                result[index] = result[66];
            } else if (index == 68 && params[index + start] == 1) {
                result[index] = result[66];
            } else {
                // Every other entry is the shifted parameter, narrowed to short.
                result[index] = (short) (params[index + start] >> this.fixedShift);
            }
        }

        return result;
    }

    public final boolean canHit(boolean fromProjectile, int slot) {
        int typeMatch = 0;
        int hitMatch = 0;
        boolean blocking;
        // With neither flag array the hit passes; block flags are checked first.
        if (this.opponent.blockFlags != null) {
            blocking = true;
        } else {
            if (this.opponent.grabFlags == null) {
                return true;
            }

            blocking = false;
        }

        int[] guardFlags;
        if (blocking) {
            guardFlags = this.opponent.blockFlags;
        } else {
            guardFlags = this.opponent.grabFlags;
        }

        int[] attack;
        // The attack's values come from defaultHit for melee, set by opcode 15 with index 1
        // restored by changeState, or from the slot's scriptMap.
        if (!fromProjectile) {
            attack = this.defaultHit;
        } else {
            attack = this.scriptMap[slot];
        }

        // attack[0] is compared with guardFlags[0] through a fixed table of accepted codes; an
        // attack[0] outside 0, 4 and 8 never matches.
        switch (attack[0]) {
            case 0:
                if (guardFlags[0] == 0 || guardFlags[0] == 204
                        || guardFlags[0] == 188 || guardFlags[0] == 192) {
                    typeMatch = 1;
                }
                break;
            case 4:
                if (guardFlags[0] == 4 || guardFlags[0] == 188
                        || guardFlags[0] == 196 || guardFlags[0] == 192) {
                    typeMatch = 1;
                }
                break;
            case 8:
                if (guardFlags[0] == 8 || guardFlags[0] == 204
                        || guardFlags[0] == 196 || guardFlags[0] == 192) {
                    typeMatch = 1;
                }
        }

        // attack[1] matches when it equals any of guardFlags[1..3], or when any of them is 212.
        for (int index = 1; index < guardFlags.length; index++) {
            if (attack[1] == guardFlags[index]
                    || guardFlags[index] == 212) {
                hitMatch = 1;
            }
        }

        // Block flags let the hit through only when both match; grab flags reject it only when
        // both match. Example: attack 4, 200 against block flags 196, 200, 0, 0 passes.
        if (blocking) {
            if (typeMatch != 0 && hitMatch != 0) {
                return true;
            }

            return false;
        }

        if (typeMatch != 0 && hitMatch != 0) {
            return false;
        }

        return true;
    }

    /**
     * hitData[80] of 1 hits only an opponent in moveType 20, -1 only one outside it, and 0 either.
     * hitData[1] of 0 misses a locked opponent. The stance flags are [0] for stanceCode 8, [2] for
     * 0, [3] for 4 and [4] for 12.
     */
    public final boolean matchesStance(short[] hitData) {
        if ((this.opponent.moveType == 20 && hitData[80] == 1
                || this.opponent.moveType != 20 && hitData[80] == -1 || hitData[80] == 0)
                && (hitData[1] != 0 || this.opponent.lockedFlag != 1)) {
            if (hitData[0] == 1 && this.opponent.stanceCode == 8) {
                return true;
            }

            if (hitData[2] == 1 && this.opponent.stanceCode == 0) {
                return true;
            }

            if (hitData[3] == 1 && this.opponent.stanceCode == 4) {
                return true;
            }

            return hitData[4] == 1 && this.opponent.stanceCode == 12;
        }

        return false;
    }

    /**
     * Drops the loaded tables; loadData must run again before the next updateState.
     */
    public final void unload() {
        this.defIndexData = null;
        this.constants = null;
        this.triggerData = null;
        this.dataTables = null;
    }
    
    /**
     * Rows of this fighter's state index, searched by column 0, the state id; the rest of the
     * layout is read in updateState.
     */
    short[][] defIndexData = null;
    /**
     * Script values are stored times 4, so shifting right by 2 recovers the integer.
     */
    int fixedShift = 2;
    /**
     * True in script results, equal to 1 in fixed point.
     */
    int truthValue = 4;
    /**
     * Indexed by script, trigger and word; word 0 of each trigger is its group.
     */
    int[][][] triggerData = null;
    /**
     * Indexed by script, parameter and word; each parameter is one postfix expression.
     */
    int[][][] dataTables = null;
    /**
     * 81-entry hit definitions for the two projectile slots, built by remapParams.
     */
    short[][] hitScripts = new short[2][];
    /**
     * Hit definition of the grab pending from opcode 15; null when none is pending.
     */
    short[] pendingScript = null;
    int[] constants = null;
    /**
     * Rows tagged -1, -2 and -3, with the source id in column 0, filled by applyDefOverrides.
     */
    short[][] scriptTable = new short[3][];
    int layer = 0;
    int attackPower = 0;
    /**
     * Must be set before updateState; most methods read or write the opponent's fields.
     */
    Player2 opponent;
    int life;
    int maxLife;
    /**
     * Life held while phase is 3.
     */
    int savedLife;
    AnimSprite body = new AnimSprite();
    boolean stateChanged = false;
    int[] lastUseTick = new int[2];
    int hitTimer = 0;
    /**
     * Start state 190, the same as stateId, which the round-start check waits on.
     */
    int nextState = 190;
    int inactiveFlag = 0;
    /**
     * Projectile slots, two per fighter; the length-4 arrays below hold x, y pairs at slot * 2.
     */
    AnimSprite[] itemSprites = new AnimSprite[2];
    int[] slotUsed = new int[2];
    int[] slotDuration = new int[2];
    int[] slotStartFrame = new int[2];
    int[] slotEndFrame = new int[2];
    int[] slotFlag = new int[2];
    int[] anchorX = new int[4];
    int[] velX = new int[4];
    int[] velY = new int[4];
    int[] accel = new int[4];
    int[] slotCount = new int[2];
    int[] slotDamage = new int[2];
    int[] slotHitTick = new int[2];
    int[] slotKind = new int[2];
    int[] slotPower = new int[2];
    int[] slotHitsLeft = new int[2];
    int[] slotBlock = new int[2];
    int[] slotCoolDown = new int[2];
    boolean[] slotActive = new boolean[2];
    boolean[] slotLive = new boolean[2];
    int[] slotMark = new int[2];
    /**
     * Three scripted hit boxes; the length-6 arrays hold two values per box at slot * 2.
     */
    AnimSprite[] hitBoxes = new AnimSprite[3];
    int[] hitBoxIds = new int[3];
    int[] hitBoxFrames = new int[3];
    int[] hitBoxRect = new int[6];
    int[] hitBoxPower = new int[3];
    int[] hitBoxOffset = new int[6];
    int[] hitBoxKind = new int[3];
    int[] hitBoxSize = new int[6];
    int[] hitBoxPos = new int[6];
    int[] hitBoxData = new int[3];
    int[] hitBoxEffect = new int[3];
    int[] hitBoxHit = new int[3];
    int[] hitBoxStun = new int[3];
    int[] hitBoxLeft = new int[3];
    boolean[] hitBoxDone = new boolean[3];
    /**
     * Two hit effects placed by applyHit, with x, y pairs in hurtPos.
     */
    AnimSprite[] hurtSprites = new AnimSprite[2];
    int[] hurtUsed = new int[2];
    int[] hurtPos = new int[4];
    int[] hurtTick = new int[2];
    boolean[] hurtFlag = new boolean[2];
    /**
     * Two effects from opcode 41, with x, y pairs in hurtPosition.
     */
    AnimSprite[] hurtBoxes = new AnimSprite[2];
    int[] hurtPosition = new int[4];
    int[] hurtActive = new int[2];
    int[] hurtTimer = new int[2];
    boolean[] hurtDir = new boolean[2];
    int stunTimer = 0;
    int prevX = 0;
    boolean pendingHitFlag = false;
    int[][] scriptMap = new int[2][];
    /**
     * Melee attack values used by canHit and copied to the opponent's hitInfo; changeState
     * restores index 1 to 200.
     */
    int[] defaultHit = new int[]{0, 200, 200, 200};
    /**
     * Opcodes 14 and 25 leave at most one of blockFlags and grabFlags non-null, and blockTimer
     * expiry clears both.
     */
    int[] blockFlags = null;
    int[] grabFlags = null;
    int hitstunLeft = 0;
    int recoverLeft = 0;
    int blockTimer = 0;
    int superMeter = 0;
    /**
     * Set by the opponent's applyHit; makes the next updateState skip its timers, input and state
     * commit once.
     */
    boolean updated = false;
    int attackFlag = 0;
    int jumpTimer = 0;
    int pushX = 0;
    int pushY = 0;
    int[] hitCooldown = new int[2];
    int[] hitInfo = null;
    int roundsWon = 0;
    int freezeTimer = 0;
    int speed = 100;
    boolean grabbed;
    boolean invincible;
    int[][][] frameScripts;
    int[][][] frameTriggers;
    IntStack[] ctrlBits = new IntStack[6];
    /**
     * Tag/value pairs built by runScript for runBytecode.
     */
    IntStack codeStack = new IntStack();
    IntStack valueStack = new IntStack();
    boolean inScript = false;
    /**
     * Depth of nested updateState calls from opcode 4 and applyHit; the per-frame blocks run only
     * at 0.
     */
    int nesting = 0;
    /**
     * One entry per step of the current state, reallocated on its first tick; a nonzero entry
     * blocks its step.
     */
    int[] scriptState;
    /**
     * Read position shared by runScript and readOperand.
     */
    int scriptPos = 0;
    int xSpeed = 0;
    int standing = 0;
    int leftBound = 0;
    int rightBound = 0;
    int rangeX = 1;
    int control = 1;
    int drewRound = 0;
    int wonRound = 0;
    int lostRound = 0;
    int comboHits = 0;
    int lockedFlag = 0;
    int cooldown = 0;
    int stanceTimer = 0;
    int canTurn = 1;
    int stunTicks = 0;
    int kickForce = 0;
    int kickForceY = 0;
    int energy = 0;
    int guard = 0;
    int moveContact = 0;
    int moveGuarded = 0;
    int moveHit = 0;
    /**
     * Starting moveType; many checks treat 20 and 8 specially.
     */
    int moveType = 16;
    int projectileCount = 0;
    int distance = 0;
    int deltaY = 0;
    int count = 0;
    int power = 0;
    int stageX = 0;
    int stageY = 0;
    int powerGauge = 0;
    /**
     * Full gauge; the special moves in updateState need 1000 and 3000.
     */
    int maxPowerGauge = 3000;
    int roundsPlayed = 0;
    // Fights won in the current run; only GameCanvas counts it.
    int stagesCleared = 0;
    // Cap of the energy gauge vars[6], which the HUD scales by.
    int maxStamina = 100;
    /**
     * 1 during play, 3 once the round is decided.
     */
    int phase = 1;
    /**
     * The start position 240, 290 gives stageX 120 and stageY 0.
     */
    int posX = 240;
    int posY = 290;
    int stateId = 190;
    int prevState = 190;
    int stanceCode = 0;
    int scale = 1;
    int stateTicks = 0;
    int velocityX = 0;
    int velocityY = 0;
    int playerId;
    int facingDir = 1;
    /**
     * Script variables; this class itself uses indices 6, 9, 18, 35 and 45.
     */
    int[] vars = new int[100];
    int screenX;
    int colorIdx;
    int stepX;
    int bottomY;
    int topY;
    int rightX;
    int leftX;
    int hurtY;
    int hurtX;
    int damageScaleTimer = 0;
    int knockbackScaleTimer = 0;
    int altY;
    /**
     * damageScale and knockbackScale are percentages that start at 0; the first outermost
     * updateState sets them to 100 because their timers start at 0.
     */
    int damageScale;
    int knockbackScale;
    int bgSoundIdx;
    int hitType;
    int damageBase;
    int autoTurn;
    int hitEffect;
    /**
     * Parameter results for one command; 114 entries cover remapParams reading up to index 113.
     */
    int[] scratch = new int[114];
    /**
     * Set by evaluateAll when a parameter script starts with 10.
     */
    boolean hasCollisionFlag = false;
    /**
     * Button fields hold truthValue or 0, so scripts can use them as fixed-point booleans.
     */
    int button6;
    int button4;
    int button2;
    int button3;
    int button1;
    int button8;
    int button9;
    int button7;
    int button5;
    int button0;
    int buttonStar;
    int buttonPound;
    int jumpForceX;
    int jumpForceY;
    boolean canMove = true;
    int moveLocked = 0;
    int statusTimer = 0;
    int bodyX = 0;
    int bodyWidth = 0;
    int bodyY = 0;
    int bodyHeight = 0;
    int hitX = 0;
    int hitY = 0;
    int hitW = 0;
    int hitH = 0;
    /**
     * A byte, so increments past 127 wrap to -128; zeroed in each outermost update.
     */
    byte stateVersion = 0;

}
