/*
 * Runs a two-fighter fighting game on a phone canvas. Each tick, update turns key presses or AI
 * dice rolls into per-side input bits. It then lets every actor's handler step its animation
 * script and motion, and settles pushing and hits. Afterwards paint draws whichever screen the
 * screenState number picks and advances that screen's own countdowns and transitions. The screens
 * chain from the splash through the menus, character and opponent choice, round intro, fight, KO
 * and result screens and back to the menu, with menuIndex serving as a countdown on timed screens.
 * The handlers share currentActor as an implied argument and fill the draw, attack and target
 * queues that drawFighters and resolveHits empty in the same tick. Rankings, difficulty and resume
 * data persist as 21 ints in one RecordStore record.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the whole game. A thread calls update every 150 ms for the game logic, and paint
 * draws the screen selected by screenState and also runs its menus. Actors live in ten slots, held
 * in parallel arrays indexed by slot: fighters in list 0, projectiles and effects in list 1.
 * Positions are 16.16 fixed point in xFixed and heightFixed, with whole-pixel copies in x and
 * height. height is a screen y, so it grows downward, and 100 is the floor. The tables above are
 * read in these places: the sprite rows by drawFighterFrame, moveTable by applyAttackState and
 * dashOrLeap, animTable by updateFrame, comboTable by matchComboInputs and hitReactionTable by
 * resolveHits.
 */
final class GameScreen extends FullCn implements Runnable {

    // Sprite frames of the effect sheet: srcX, srcY, width, height, anchorX, anchorY
    public static final short[][] effectFrames = {{0, 0, 20, 25, 10, 13}, {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13},
            {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13}, {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13},
            {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13}, {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13},
            {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13}, {20, 0, 20, 21, 10, 11}, {0, 0, 20, 25, 10, 13},
            {20, 0, 20, 21, 10, 11}};
    // Sprite frames of fighter 0: srcX, srcY, width, height, anchorX, anchorY
    public short[][] fighterFrames0 = {{0, 0, 24, 15, 16, 32}, {0, 15, 26, 17, 13, 17}, {26, 0, 20, 31, 10, 31},
            {46, 0, 27, 30, 12, 30}, {73, 0, 20, 30, 9, 33}, {93, 0, 24, 30, 12, 30}, {117, 0, 22, 45, 11, 45},
            {139, 0, 2, 34, 1, 47}, {141, 0, 49, 45, 25, 53}, {0, 32, 21, 17, 11, 31}, {21, 32, 22, 15, 3, 36},
            {44, 30, 16, 37, 9, 46}, {60, 30, 12, 13, -7, 33}, {104, 33, 13, 13, 13, 33}, {72, 30, 32, 29, 14, 34},
            {104, 46, 29, 15, 10, 34}, {133, 45, 18, 19, 8, 19}, {151, 45, 22, 19, 10, 19}, {173, 45, 17, 19, 9, 19},
            {1, 49, 15, 6, -2, 16}, {16, 50, 8, 3, 8, 33}, {24, 47, 12, 6, -16, 26}, {0, 55, 25, 11, 25, 15},
            {36, 47, 8, 17, -2, 17}, {59, 70, 15, 26, -38, 26}, {74, 59, 25, 16, 23, 16}, {99, 61, 23, 16, 9, 32},
            {150, 64, 40, 2, 18, 19}, {150, 66, 40, 2, -18, 26}, {0, 66, 25, 12, 14, 35}, {0, 78, 31, 18, 14, 23},
            {25, 54, 9, 24, 6, 52}, {34, 65, 10, 15, 0, 15}, {31, 81, 28, 15, 28, 15}, {44, 68, 15, 13, 0, 13},
            {75, 75, 24, 21, 11, 21}, {102, 77, 20, 18, 4, 35}, {122, 64, 27, 32, 14, 36}, {151, 68, 39, 28, 20, 28},
            {158, 82, 32, 14, 14, 14}, {169, 14, 21, 31, -4, 47}, {141, 0, 18, 34, 24, 65}, {99, 61, 23, 16, 9, 31},
            {70, 59, 3, 5, -15, 6}, {63, 45, 7, 25, 16, 29}, {75, 82, 8, 14, 22, 14}, {111, 40, 6, 6, -15, 6},
            {67, 22, 6, 7, -12, 7}, {150, 64, 31, 2, -18, 26}, {139, 0, 2, 34, -13, 43}, {104, 33, 13, 13, -8, 15},
            {150, 64, 40, 2, 16, 14}, {150, 64, 40, 2, 20, 31}, {104, 33, 13, 13, 1, 21}, {139, 0, 2, 34, 1, 38},
            {150, 64, 40, 2, 20, 21}, {104, 33, 13, 13, 6, 24}, {141, 0, 49, 45, 23, 45}, {141, 0, 49, 45, -5, 45}};
    // Sprite frames of fighter 1
    public short[][] fighterFrames1 = {{0, 0, 19, 16, 8, 32}, {0, 16, 22, 16, 11, 16}, {19, 0, 17, 16, 7, 32},
            {22, 16, 10, 16, 5, 16}, {32, 16, 17, 15, 8, 31}, {36, 0, 20, 16, 14, 16}, {49, 16, 6, 15, 6, 15},
            {56, 0, 10, 12, 16, 12}, {56, 13, 11, 4, -8, 20}, {67, 0, 23, 17, 11, 29}, {55, 17, 22, 12, 22, 12},
            {78, 17, 11, 4, 20, 14}, {77, 22, 15, 8, 0, 10}, {90, 0, 11, 18, 5, 37}, {92, 18, 16, 15, 9, 19},
            {101, 0, 11, 17, 9, 36}, {108, 17, 19, 15, 9, 19}, {112, 0, 9, 8, 14, 22}, {112, 13, 7, 4, 16, 14},
            {121, 0, 17, 18, 8, 19}, {180, 0, 10, 10, 15, 10}, {127, 24, 22, 15, 8, 15}, {138, 1, 3, 1, 15, 24},
            {138, 2, 3, 1, 8, 12}, {163, 0, 17, 22, 9, 28}, {180, 0, 10, 10, 18, 10}, {180, 10, 10, 8, -5, 9},
            {180, 18, 10, 10, -8, 11}, {0, 0, 19, 16, 8, 33}, {18, 32, 11, 14, 11, 25}, {18, 46, 10, 17, -3, 17},
            {29, 34, 13, 26, 10, 26}, {42, 31, 20, 24, 5, 24}, {62, 29, 11, 15, 0, 24}, {73, 31, 11, 23, 11, 24},
            {62, 44, 11, 11, 22, 11}, {84, 30, 8, 15, 0, 25}, {84, 45, 7, 10, 12, 12}, {92, 33, 18, 14, 9, 29},
            {91, 48, 15, 11, 15, 11}, {110, 32, 17, 25, 8, 25}, {127, 39, 17, 16, 11, 15}, {144, 39, 6, 8, -1, 9},
            {150, 22, 17, 26, 0, 31}, {167, 24, 13, 9, 5, 28}, {0, 0, 19, 16, 7, 32}, {0, 0, 19, 16, 9, 30},
            {180, 28, 7, 10, -9, 14}, {187, 29, 3, 4, 8, 33}, {180, 59, 10, 5, -14, 11}, {170, 33, 10, 8, 13, 6},
            {0, 54, 17, 13, 13, 36}, {0, 67, 17, 23, 16, 23}, {17, 63, 18, 18, 9, 27}, {17, 81, 18, 9, 12, 9},
            {35, 62, 17, 11, 17, 28}, {52, 56, 18, 17, 10, 32}, {52, 73, 15, 17, 6, 17}, {94, 79, 6, 11, 6, 11},
            {70, 55, 24, 35, 14, 35}, {187, 29, 3, 4, 3, 29}, {101, 60, 36, 30, 3, 30}, {138, 0, 25, 18, -56, 58},
            {0, 32, 16, 16, 10, 33}, {179, 38, 11, 18, 8, 18}, {137, 50, 34, 40, -44, 40}, {163, 0, 17, 22, 11, 32},
            {0, 16, 22, 16, 10, 16}, {171, 64, 19, 26, -10, 36}, {35, 73, 17, 17, 12, 17}};
    // Sprite frames of fighter 2
    public short[][] fighterFrames2 = {{0, 0, 25, 15, 16, 33}, {0, 15, 21, 18, 12, 18}, {25, 0, 20, 15, 12, 33},
            {21, 15, 16, 20, 8, 20}, {0, 0, 25, 15, 13, 34}, {45, 0, 20, 13, 8, 21}, {51, 13, 13, 3, -12, 23},
            {51, 16, 13, 19, 7, 19}, {65, 0, 20, 16, 8, 32}, {64, 18, 23, 16, 15, 16}, {85, 0, 18, 18, 8, 35},
            {87, 23, 19, 16, 17, 16}, {103, 9, 14, 8, 1, 12}, {106, 0, 18, 9, 15, 14}, {117, 9, 11, 7, 3, 5},
            {106, 17, 23, 17, 13, 35}, {128, 0, 10, 18, -5, 28}, {129, 18, 9, 17, 1, 17}, {138, 0, 25, 30, 14, 40},
            {163, 0, 13, 34, 8, 34}, {176, 0, 14, 35, 3, 35}, {0, 33, 21, 19, 7, 31}, {21, 35, 12, 16, 7, 22},
            {33, 35, 17, 16, 13, 38}, {50, 36, 5, 11, 0, 11}, {55, 35, 28, 12, 29, 12}, {83, 39, 30, 30, 15, 30},
            {106, 35, 7, 3, 10, 33}, {113, 35, 26, 27, 21, 27}, {139, 30, 14, 30, 11, 30}, {153, 30, 8, 9, -3, 21},
            {153, 42, 8, 16, -2, 26}, {161, 34, 16, 24, 8, 35}, {177, 35, 13, 13, 16, 26}, {177, 48, 13, 12, -11, 43},
            {0, 52, 24, 12, 12, 12}, {24, 51, 21, 10, 14, 10}, {0, 0, 25, 15, 13, 33}, {55, 47, 17, 8, 21, 43},
            {53, 55, 18, 35, 16, 35}, {72, 49, 11, 14, 7, 49}, {71, 63, 19, 27, 17, 48}, {0, 65, 16, 4, 19, 25},
            {0, 69, 28, 12, 19, 21}, {0, 81, 22, 9, 8, 9}, {16, 64, 12, 5, -4, 30}, {29, 61, 22, 12, 13, 29},
            {28, 73, 19, 17, 10, 17}, {47, 73, 6, 17, 0, 17}, {90, 72, 31, 18, 17, 33}, {113, 64, 9, 8, 3, 6},
            {124, 62, 18, 28, 8, 28}, {146, 60, 13, 7, 5, 35}, {142, 67, 17, 23, 17, 23}, {159, 60, 31, 30, -11, 38},
            {113, 35, 26, 12, 20, 28}, {13, 25, 8, 8, -8, 8}, {103, 39, 10, 30, -14, 36}, {90, 19, 13, 4, -10, 23},
            {113, 47, 25, 15, 20, 15}, {180, 48, 10, 12, 5, 12}, {128, 0, 10, 18, -6, 29}, {0, 0, 25, 15, 17, 29},
            {0, 15, 21, 18, 10, 18}, {0, 0, 25, 15, 12, 31}, {55, 47, 17, 8, 14, 43}};
    // Per fighter movement values in 16.16 fixed point
    public static final int[][] moveTable = {{262144, 196608, 1310720, 393216, 409600, 589824, 524288, 589824, 98304, 32768,
            139264, 114688},
            {262144, 196608, 1310720, 393216, 409600, 589824, 524288, 720896, 278528, 114688, 180224, 147456},
            {327680, 262144, 1507328, 413696, 425984, 589824, 524288, 720896, 131072, 16384, 139264, 139264}};
    // Animation scripts per sheet and state; negative values are commands
    public static final int[][][] animTable = {{{-3, -6, -25, 12, 25, 0, 8, 0, 1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 17, 15, -1, 0, 8, 15, 16, -1, 0, 8, 18, 15, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 18, 15, -1, 0, 8, 15, 16, -1, 0, 8, 17, 15, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 2088, 0, 1, -1, 0, 2080, 4, 27, 44, 0, 2080, 4, 27, 44, 0, 2088, 0, 1, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2088, 0, 1, -1, 0, 2080, 4, 27, 44, 0, 2080, 4, 27, 44, 0, 2088, 0, 1, -1, -1},
            {-3, -2, -25, 14, 25, 0, 8, 26, 25, 19, 0, 8, 42, 22, 32, 0, 8, 26, 25, 19, 0, 8, 42, 22, 32, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 0, 1, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 11, 45, 12, 0, 2056, 35, 10, 49, -1},
            {-3, -6, -25, 12, 25, 0, 72, 9, 39, 50, -1}, {-3, -6, -25, 12, 25, 0, 8, 0, 1, -1, -1},
            {-3, 0, -25, 18, 25, -4, 0, 22, -29, 36, 8, -7, 0, 0, 8, 14, 45, 48, 0, 12, 14, 45, 48, 0, 264, 14, 45, 48,
            -1},
            {-3, -6, -25, 22, 25, -4, 0, 20, -22, 20, 12, -7, 1, 0, 8, 18, 15, -1, 0, 12, 21, 23, 36, 0, 8, 21, 23, 36,
            -1},
            {-3, -6, -18, 14, 18, -4, 1, 0, -14, 14, 18, -7, 2, 0, 2056, 11, 45, 12, 0, 2056, 29, 30, 46, 2, 2188, 29,
            30, 46, -1},
            {-3, -6, -25, 12, 25, -4, 0, 0, -13, 15, 17, -7, 3, 0, 2056, 11, 45, 12, 0, 2188, 37, 47, -1, -1},
            {-3, -6, -25, 12, 25, 2, 8, 5, 20, 51, -1}, {-3, -6, -25, 12, 25, 3, 8, 5, 20, 51, -1},
            {0, 2048, 5, 20, 51, 0, 2048, 33, 34, 43, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 5, 20, 51, -3, -10, -20, 20, 20, 0, 2056, 33, 34, 43, -1},
            {0, 2048, 33, 34, 43, -1}, {-3, -10, -20, 20, 20, 0, 2056, 33, 34, 43, -1}, {4, 0, 33, 34, 43, -1},
            {0, 0, 33, 34, 43, 0, 0, 0, 1, -1, 0, 0, 0, 1, -1, -1}, {0, 0, 5, 20, 51, 0, 0, 5, 20, 51, -1},
            {0, 0, 5, 20, 51, 0, 0, 5, 20, 51, 0, 0, 33, 34, 43, -1}, {-1},
            {-3, -6, -25, 12, 25, -4, 3, -14, -34, 28, 32, -7, 4, 0, 2048, 6, 8, -1, 0, 2188, 2, 52, 8, 0, 2188, 2, 7,
            8, 0, 2188, 6, 8, -1, -1},
            {-3, -5, -25, 26, 25, -4, 5, 16, -29, 50, 8, -7, 6, 1, 8, 14, 45, 48, 0, 12, 14, 45, 28, 0, 8, 14, 45, 28,
            0, 12, 14, 45, 28, 0, 8, 14, 45, 48, -1},
            {-3, -5, -25, 26, 25, -4, 5, -1, -22, 20, 20, -7, 6, 0, 8, 3, 13, 53, 0, 524, 3, 54, -1, 0, 8, 3, 55, -1, 0,
            8, 3, 13, 53, 0, 524, 3, 54, -1, 0, 8, 3, 55, -1, -1}, {-1}, {-1},
            {-3, -6, -25, 12, 25, -4, 3, 6, -20, 16, 14, -7, 9, 0, 2048, 6, 40, 41, 0, 2048, 6, -1, -1, 0, 2188, 2, 52,
            8, 0, 2188, 2, 7, 8, 0, 2188, 6, 40, 41, -1}, {-3, -6, -25, 12, 25, 0, 8, 3, 56, 57, -2, 0},
            {-3, -6, -25, 12, 25, -4, 7, -8, -33, 40, 33, -7, 10, 0, 524, 3, 54, 57, 0, 524, 3, 55, 57, -4, 7, 24, -33,
            40, 33, 0, 524, 38, 31, 58, 0, 12, 38, 31, 58, 0, 8, 38, 31, 24, 0, 8, 38, 31, -1, -1},
            {-3, -6, -25, 12, 25, 2, 8, 0, 1, -1, -1}},
            {{-3, -6, -25, 12, 25, 0, 8, 0, 1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 28, 64, -1, 0, 8, 45, 3, 37, 0, 8, 0, 1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 28, 64, -1, 0, 8, 0, 1, -1, 0, 8, 45, 3, 37, -2, 0},
            {-3, -6, -25, 12, 25, 0, 2080, 46, 21, -1, 0, 2080, 40, -1, -1, 0, 2088, 40, -1, -1, 0, 2088, 46, 21, -1,
            -1},
            {-3, -6, -25, 12, 25, 0, 2080, 46, 21, -1, 0, 2080, 40, -1, -1, 0, 2088, 40, -1, -1, 0, 2088, 46, 21, -1,
            -1}, {-3, -2, -25, 14, 25, 0, 8, 33, 34, 35, 0, 8, 36, 39, 29, 0, 8, 33, 34, 35, 0, 8, 36, 39, 29, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 24, 27, 50, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 43, 58, 60, 0, 2056, 38, 41, 48, -1},
            {-3, -6, -25, 12, 25, 0, 72, 4, 1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 38, 41, 48, -1},
            {-3, -3, -25, 17, 25, -4, 0, 6, -20, 18, 18, -7, 11, 0, 8, 2, 5, -1, 0, 12, 2, 5, -1, 0, 264, 2, 5, -1, -1},
            {-3, -4, -25, 22, 25, -4, 0, 12, -22, 18, 12, -7, 12, 0, 8, 8, 6, 56, 0, 12, 8, 6, 56, 0, 264, 8, 6, 56, -1},
            {-3, -6, -25, 20, 25, -4, 1, 6, -12, 20, 16, -7, 13, 1, 2056, 43, 58, 60, 2, 2188, 53, 54, 47, 0, 2056, 38,
            41, 48, -1},
            {-3, -6, -25, 24, 27, -4, 0, 9, -12, 18, 12, -7, 14, 0, 2056, 43, 58, 60, 2, 2188, 55, 26, 69, 0, 2056, 38,
            41, 48, -1}, {-3, -6, -25, 12, 25, 2, 8, 66, 67, -1, -1}, {-3, -6, -25, 12, 25, 3, 8, 63, 57, -1, -1},
            {0, 2048, 66, 67, -1, 0, 2048, 12, 10, 7, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 66, 67, -1, -3, -10, -20, 20, 20, 0, 2056, 12, 10, 7, -1},
            {0, 2048, 12, 10, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 12, 10, 7, -1}, {4, 0, 12, 10, -1, -1},
            {0, 0, 12, 10, -1, 0, 0, 43, 58, 60, 0, 0, 0, 1, -1, -1}, {0, 0, 66, 67, -1, 0, 0, 63, 57, -1, -1},
            {0, 0, 66, 67, -1, 0, 0, 63, 57, -1, 0, 0, 12, 10, -1, -1}, {-1},
            {-3, -6, -25, 12, 25, -4, 9, -1, -34, 14, 32, -7, 4, 0, 2048, 9, 7, -1, 0, 2188, 13, 14, 18, 0, 2188, 15,
            16, 11, 0, 2188, 13, 14, 18, 0, 2188, 15, 16, 11, 0, 2056, 9, 7, -1, 0, 2056, 43, 58, 60, -1},
            {-3, -6, -25, 12, 25, 0, 8, 52, 51, 42, 0, 8, 52, 51, 42, 0, 24, 19, 44, 25, 0, 8, 19, 44, 25, -1},
            {-3, -6, -25, 24, 25, -4, 10, 8, -25, 14, 14, -7, 7, 0, 8, 32, 20, 17, -5, 10, 0, 140, 59, 68, -1, -5, 10,
            0, 140, 59, 68, -1, -5, 10, 0, 140, 59, 68, -1, 0, 8, 32, 20, 17, -1},
            {-3, -5, -25, 25, 25, -4, 10, 4, -28, 18, 15, -7, 18, 0, 8, 52, 39, 41, 0, 12, 55, 67, 46, 1, 24, 55, 67,
            46, 0, 8, 55, 67, 46, 0, 8, 1, 64, 65, -1},
            {-3, -6, -25, 20, 25, -4, 4, 4, -31, 22, 22, -7, 19, 1, 8, 58, 51, -1, 0, 12, 58, 51, -1, 0, 8, 58, 51, -1,
            3, 8, 16, -1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 52, 51, 42, -2, 0},
            {-3, -6, -25, 12, 25, 3, 8, 52, 51, 42, -1},
            {-3, -6, -25, 12, 25, -4, 7, 12, -72, 50, 72, -7, 10, 0, 12, 61, 65, 62, 0, 12, 61, 65, 62, 0, 12, 61, 65,
            62, 0, 12, 61, 65, 62, 0, 8, 61, -1, -1, -1},
            {-3, -15, -15, 30, 15, -4, 8, -10, -8, 20, 8, -7, 16, 0, 12, 31, 30, -1, -2, 0}},
            {{-3, -6, -25, 12, 25, 0, 8, 0, 1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 4, 3, -1, 0, 8, 37, 7, -1, 0, 8, 0, 1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 37, 7, -1, 0, 8, 4, 3, -1, 0, 8, 0, 1, -1, -2, 0},
            {-3, -6, -25, 12, 25, 0, 2080, 46, 47, -1, 0, 2080, 29, 30, -1, 0, 2088, 29, 30, -1, 0, 2088, 46, 47, -1,
            -1},
            {-3, -6, -25, 12, 25, 0, 2080, 46, 47, -1, 0, 2080, 29, 30, -1, 0, 2088, 29, 30, -1, 0, 2088, 46, 47, -1,
            -1}, {-3, -2, -25, 14, 25, 0, 8, 28, 16, -1, 0, 8, 55, 61, 11, 0, 8, 28, 16, -1, 0, 8, 55, 61, 11, -2, 0},
            {-3, -6, -25, 12, 25, 0, 8, 62, 13, 14, -1},
            {-3, -10, -24, 17, 24, 0, 2056, 22, 23, 50, 0, 2056, 51, 40, 52, -1},
            {-3, -7, -25, 16, 25, 0, 72, 2, 63, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 51, 40, 52, -1},
            {-3, -6, -23, 16, 25, -4, 0, 2, -30, 18, 15, -7, 22, 0, 8, 35, 21, 57, 0, 12, 35, 21, 57, 0, 8, 35, 21, 57,
            -1}, {-3, -9, -25, 18, 25, -4, 0, 0, -25, 18, 12, -7, 23, 0, 8, 10, 17, 58, 0, 268, 10, 17, 58, -1},
            {-3, -6, -25, 12, 25, -4, 0, -3, -14, 16, 15, -7, 24, 0, 2056, 53, 48, -1, 2, 2188, 26, 27, -1, 0, 2056, 53,
            48, -1, -1},
            {-3, -6, -25, 16, 25, -4, 15, 0, -15, 16, 15, -7, 25, 0, 2056, 22, 23, 50, 2, 2188, 41, 5, 56, 0, 2056, 51,
            40, 52, -1}, {-3, -6, -25, 12, 25, 2, 8, 63, 15, -1, -1}, {-3, -6, -25, 12, 25, 3, 8, 63, 15, -1, -1},
            {0, 2048, 63, 15, -1, 0, 2048, 25, 12, -1, -1},
            {-3, -6, -25, 12, 25, 0, 2056, 63, 15, -1, -3, -10, -20, 20, 20, 0, 2056, 25, 12, -1, -1},
            {-3, -10, -10, 20, 10, 0, 2048, 25, 12, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 25, 12, -1, -1},
            {4, 0, 25, 12, -1, -1}, {0, 0, 25, 12, -1, 0, 0, 53, 48, -1, 0, 0, 0, 1, -1, -1},
            {0, 0, 63, 15, -1, 0, 0, 63, 15, -1, -1}, {0, 0, 63, 15, -1, 0, 0, 63, 15, -1, 0, 0, 25, 12, -1, -1}, {-1},
            {-3, -6, -25, 12, 25, -4, 14, -1, -30, 14, 32, -7, 29, 0, 2048, 49, 59, -1, 0, 2060, 39, 38, 31, 0, 2060,
            20, 33, 34, 0, 2056, 32, 24, 38, -1},
            {-3, -6, -25, 12, 25, 0, 8, 9, 64, -1, 0, 8, 9, 64, -1, 0, 24, 8, 9, 6, 0, 8, 8, 9, 6, -1},
            {-3, -3, -25, 10, 25, -4, 10, 15, -30, 25, 30, -7, 16, 0, 8, 19, 45, -1, 0, 12, 18, 36, 54, 0, 12, 18, 36,
            54, 0, 12, 18, 36, 54, -1}, {-3, -6, -25, 25, 25, 0, 2056, 53, 48, -1, -1},
            {-3, -4, -20, 23, 23, -4, 16, -6, -18, 17, 17, -7, 26, 0, 2060, 43, 44, 42, 0, 2060, 43, 44, 42, 0, 2060,
            43, 44, 42, -1}, {-3, -6, -20, 35, 20, 0, 8, 53, 48, -1, -1},
            {-3, -10, -25, 20, 25, -4, 0, -18, -32, 36, 32, -7, 22, 1, 0, 49, 59, -1, -5, 5, 0, 12, 39, 38, 31, -5, 5,
            0, 12, 20, 33, 34, -5, 5, 0, 12, 32, 24, 38, -5, 5, 0, 12, 20, 33, 34, -5, 5, 0, 12, 39, 38, 31, -5, 5, 0,
            12, 20, 33, 34, -5, 5, 0, 12, 32, 24, 38, -5, 5, 0, 8, 51, 40, 52, -1},
            {-3, -15, -10, 30, 20, -4, 8, -10, -8, 20, 16, -7, 16, 0, 12, 60, -1, -1, -2, 0}, {0, 0, 41, -1, -1, -1},
            {-3, -10, -24, 17, 24, 0, 2056, 51, 40, 52, -1}},
            {{0, 0, 0, -1, -1, 0, 0, 1, -1, -1, -1}, {0, 0, 0, -1, -1, -1}, {0, 0, 0, -1, -1, 0, 0, 1, -1, -1, -1},
            {0, 0, 0, -1, -1, 0, 0, 1, -1, -1, -1}}};
    // Combo inputs: result mask, key count, key codes, 65535 as terminator
    public static final int[][] comboTable = {{256, 3, KEY_NUM5, KEY_NUM5, 65535}, {512, 3, KEY_NUM4, KEY_NUM4, 65535},
            {1024, 4, KEY_NUM3, KEY_NUM9, 65535}, {2048, 4, KEY_NUM6, KEY_NUM9, 65535}, {4096, 4, KEY_NUM9, KEY_NUM9, 65535},
            {8192, 5, KEY_NUM9, KEY_NUM0, KEY_NUM9, 65535}};
    // Per attack type: reaction and state when standing, reaction and state when airborne
    public static final int[][] hitReactionTable = {{13, 14, 15, 18, 0, 0}, {13, 15, 15, 18, 0, 0}, {16, 16, 16, 18, 0, 0},
            {17, 16, 17, 18, 0, 0}, {18, 23, 19, 18, 0, 0}, {13, 15, 15, 18, 0, 0}, {17, 17, 17, 19, 0, 0},
            {16, 17, 16, 19, 0, 0}, {13, 14, 13, 14, 0, 0}, {17, 16, 17, 18, 0, 0}, {13, 15, 16, 18, 0, 0},
            {14, 17, 14, 19, 0, 0}, {20, 14, 20, 14, 0, 0}, {13, 14, 16, 18, 0, 0}, {17, 17, 17, 19, 0, 0},
            {22, 19, 22, 19, 0, 0}, {13, 15, 15, 19, 0, 0}};

    /**
     * Owning MIDlet. exitGame calls its destroyApp and notifyDestroyed. Difficulty names, menu
     * names and the damage table are read statically from the fury class.
     */
    fury midlet;
    /**
     * Serves as the loop flag as well as the thread reference: run keeps looping while this is
     * non-null, so clearing it ends the loop after the pass in progress.
     */
    Thread gameThread = null;
    Random random = new Random();
    /**
     * Last key pressed, set to 0 by any key release. readKeyInput treats it as the key held down,
     * which is how 4, 5 and 9 act while held.
     */
    int lastKeyCode;
    /**
     * The key for this tick only, copied from queuedKey at the start of each pass of run. Both
     * update and every screen in paint read it, so one press reaches game logic and menu logic in
     * the same tick.
     */
    int currentKey;
    /**
     * Written by keyPressed on the event thread and taken by run, which sets it back to 0.
     */
    int queuedKey;
    /**
     * Counts passes of run, paused or not. Its low bits drive blinking on the ranking,
     * resume-select and character screens.
     */
    int frameCounter;
    /**
     * Advanced by update only while not paused. drawHud cycles the colour of a full rage bar with
     * its low two bits.
     */
    int tickCounter;
    /**
     * Number of the screen paint shows next. 15 is the running fight, and updateAi and resolveHits
     * do nothing in any other state.
     */
    int screenState;
    /**
     * When true, leaveMatch returns before touching the ranking rows.
     */
    boolean skipResult;
    /**
     * Cursor on menu screens, and a countdown on timed screens: states 2, 16, 17, 25, 27 and 28
     * decrement it once per paint.
     */
    int menuIndex;
    /**
     * Help-screen character page, ranking page, and after a KO the character whose portrait the
     * result screen shows.
     */
    int subIndex;
    /**
     * Help sub-page from 0 to 2. After a KO it holds the player's remaining energy, negative when
     * the player lost, and case 23 tests its sign to decide the winner.
     */
    int subSubIndex;
    int enemyEnergyLeft;
    /**
     * 0 plays a fixed order of opponents. 1 plays a run of random opponents with the player's
     * energy carried from fight to fight. Value 3 is also tested, and it skips the pause menu, KOs
     * and rankings.
     */
    int gameMode;
    /**
     * Persisted values. Indices 0-4 are the ranking rows that leaveMatch updates and case 10
     * lists. Index 12 is the difficulty, 14-16 hold the mode 1 character, wins and energy, and
     * 17-20 hold the mode 0 wins and per-character energy.
     */
    int saveData[] = new int[21];
    /**
     * Ranking row just written by leaveMatch, which blinks on screen 10; -1 when none.
     */
    int selectedSlot;
    /**
     * Character from 0 to 2 on each side. It selects the sprite sheet, the icons and the moveTable
     * row.
     */
    int playerChar;
    int enemyChar;
    /**
     * True while the player is on the right of the enemy. separateFighters uses it to know which
     * side each fighter must stay on.
     */
    boolean sidesSwapped;
    /**
     * Ticks since the fight screen began, reset when the round intro ends. Case 23 turns it into
     * the mode 1 energy bonus.
     */
    int elapsedTicks;
    /**
     * Fights won in the current run. It indexes the mode 0 opponent table, is written into ranking
     * rows and adds roundWins / 4 damage to computer hits.
     */
    int roundWins;
    /**
     * KOs scored by each team in the current match, drawn as pips in the HUD and cleared when case
     * 26 picks a new opponent.
     */
    int koCounts[] = new int[2];
    /**
     * Energy carried between fights, 0 to 75. Mode 1 uses entry 0 only. The mode 0 resume path
     * fills all three entries and marks stored values above 75 as -1, which screen 20 skips as
     * unavailable.
     */
    int carriedEnergy[] = new int[3];
    int savedEnergy;
    /**
     * When set, case 26 keeps enemyChar as it is instead of rolling a new opponent.
     */
    boolean keepEnemyChar;
    /**
     * Number of pixels the fight background is drawn lower for one paint. onFloorBounce sets it to
     * 2 and drawFightBackground resets it after drawing.
     */
    int shakeOffset;
    /**
     * Hits landed by each team. A team's count resets when its victim reaches applyAttackState or
     * onLyingDown, and the HUD shows it from 2 hits up.
     */
    int comboCounts[] = new int[2];
    /**
     * Full-screen flash over the fight. Mode 0 is one white paint, mode 1 is blue every other
     * paint for the super move, and mode 2 alternates red and white for a KO. flashTicks counts
     * the paints left.
     */
    boolean screenFlash;
    int flashMode;
    int flashTicks;
    /**
     * Eight-slot rings of key codes, one per side, holding 0 for ticks with no press. historyIndex
     * is the newest slot, shared by both rings.
     */
    int inputHistoryA[] = new int[8];
    int inputHistoryB[] = new int[8];
    int historyIndex;
    /**
     * Both offsets come out as 0 for the fixed 128 by 116 area. drawLine, drawText and drawLoading
     * add them, while fillRectClip and drawImageClip do not.
     */
    int screenOffsetY;
    int screenOffsetX;
    /**
     * Input bits per team for this tick; see readKeyInput and specialAction.
     */
    int inputMask[] = new int[2];
    /**
     * Slots filled by loadImage. 0-2 hold the fighter sheets, with mirrored copies at 18-20. 3 is
     * the effect sheet, 4 the fight background, 5 is drawn during the KO screen and 6 during the
     * round intro. 7-9 are character icons, with second icons at 10-12. 13 is the main-menu art,
     * 14-16 the portraits and 17 the splash art.
     */
    Image images[] = new Image[21];
    /**
     * Stops update from advancing anything. paint still draws the fight, with the pause box over
     * it.
     */
    boolean paused;
    /**
     * Clears both input masks after the AI has chosen. It is set from the round intro until the
     * fight starts, and again after a KO.
     */
    boolean inputLocked;
    /**
     * True while # is held. Presses then go to the second side's history instead of the first.
     */
    boolean poundHeld;
    /**
     * Actors entered by queueDraw this tick, sorted by priority in drawFighters before drawing.
     */
    int drawOrder[] = new int[10];
    int drawCount;
    /**
     * Attack and body queues filled by queueAttack and queueTarget during runActors, then tested
     * pairwise by resolveHits.
     */
    int targetList[] = new int[10];
    int attackerList[] = new int[10];
    int attackerCount;
    int targetCount;
    /**
     * Doubly linked lists over the ten slots: the free list starts at freeHead and the two actor
     * lists start at listHeads.
     */
    int prevLink[] = new int[10];
    int nextLink[] = new int[10];
    /**
     * The low byte, when non-zero, marks the slot for removal on the next runActors pass. The bits
     * from 8 up give the list the slot belongs to.
     */
    int slotInfo[] = new int[10];
    /**
     * Handler number. runAction maps it to an on* method for list 0, and runActors maps it with
     * its own switch for list 1.
     */
    int actionId[] = new int[10];
    /**
     * Slot of the other fighter. For a projectile it is the fighter the shot flies at.
     */
    int opponent[] = new int[10];
    /**
     * Draw-order key, with smaller values drawn first. resolveHits sets 101 on an attacker and 100
     * on its target, so the attacker ends up on top.
     */
    int priority[] = new int[10];
    int xFixed[] = new int[10];
    int x[] = new int[10];
    int heightFixed[] = new int[10];
    int height[] = new int[10];
    /**
     * Per-tick velocities and accelerations in 16.16 units: 65536 is one pixel per tick, so 393216
     * moves 6 px.
     */
    int velX[] = new int[10];
    int accX[] = new int[10];
    int velY[] = new int[10];
    int accY[] = new int[10];
    /**
     * Sheet index: 0 to 2 are fighters and 3 is the effect sheet. It picks the animTable block,
     * the frame table and, for fighters, the moveTable row.
     */
    int charType[] = new int[10];
    /**
     * Row of animTable run for this actor. Changing it makes the next updateFrame restart the
     * script at position 0.
     */
    int actorState[] = new int[10];
    /**
     * State seen on the last updateFrame call. -1 forces a restart even when the state number is
     * unchanged.
     */
    int lastState[] = new int[10];
    /**
     * Script position just after the frame now shown.
     */
    int animPos[] = new int[10];
    /**
     * Up to three frame indices drawn on top of each other; -1 skips a part.
     */
    int spriteA[] = new int[10];
    int spriteB[] = new int[10];
    int spriteC[] = new int[10];
    /**
     * Hurt-box offsets from (x, height), written for facing 0 and loaded by the -3 script command.
     */
    int bodyX[] = new int[10];
    int bodyY[] = new int[10];
    int bodyW[] = new int[10];
    int bodyH[] = new int[10];
    /**
     * Push box used by pushApart and keepOnScreen.
     */
    int pushX[] = new int[10];
    int pushY[] = new int[10];
    int pushW[] = new int[10];
    int pushH[] = new int[10];
    /**
     * Hit box from the -4 command. attackType indexes hitReactionTable; the other four values are
     * offsets like the body box.
     */
    int attackType[] = new int[10];
    int attackX[] = new int[10];
    int attackY[] = new int[10];
    int attackW[] = new int[10];
    int attackH[] = new int[10];
    /**
     * updateFrame calls left before the next frame is read.
     */
    int holdFrames[] = new int[10];
    /**
     * 0 when the actor is left of its opponent and faces right, 1 otherwise. Boxes, frames and
     * velocities are mirrored for 1.
     */
    int facing[] = new int[10];
    /**
     * A non-zero value hands the side to updateAi instead of the keys.
     */
    int isComputer[] = new int[10];
    /**
     * 0 for the player side, 1 for the enemy side; indexes inputMask, comboCounts and koCounts.
     */
    int team[] = new int[10];
    /**
     * Flags of the current frame: 1 script ended, 4 attack box live, 8 body hittable, 0x10 spawn
     * or combo window, 0x20 skip pushing, 0x40 guarding, 0x80 hits once, 0x100 special cancel,
     * 0x200 cancels shots, 0x400 reflects shots, 0x800 may pass the opponent.
     */
    int actorFlags[] = new int[10];
    /**
     * Bits that outlive a frame: 2 buffered combo press, 4 this move already hit, 8 target of a
     * fighter's hit (edge push), 0x10 own shot alive, 0x20 is a projectile, 0x40 attack nearby.
     */
    int statusFlags[] = new int[10];
    /**
     * Row of fury.damageTable set by the -7 script command. Column 0 is applied on a hit, column 1
     * on a block.
     */
    int damageIndex[] = new int[10];
    /**
     * Energy runs from 75 down, and below 0 means KO. displayEnergy lags behind and falls by one
     * per paint, which shows recent damage in red.
     */
    int energy[] = new int[10];
    int displayEnergy[] = new int[10];
    /**
     * Super meter. Starting a special adds 2 and landing a hit adds 4, update clamps it to 42, and
     * 42 allows the 9 0 9 super move.
     */
    int rage[] = new int[10];
    // countdown of the current state; a projectile keeps the index of its owner here
    int stateTimer[] = new int[10];
    /**
     * Action to return to after a hit pause and the input gathered during it. A projectile keeps
     * its ending action and state here instead.
     */
    int resumeAction[] = new int[10];
    int resumeData[] = new int[10];
    /**
     * Head, tail and size of list 0 (fighters) and list 1 (projectiles and effects).
     */
    int listHeads[] = new int[2];
    int listTails[] = new int[2];
    int listCounts[] = new int[2];
    /**
     * First free slot, or -1 when none is left. activeCount counts the slots in both lists.
     */
    int freeHead;
    int activeCount;
    /**
     * Slot that every on* handler and helper works on. runActors sets it before each call, and
     * resolveHits and checkKo point it at a target before calling updateFrame.
     */
    int currentActor;
    /**
     * Scratch for updateFrame and its box loaders. removeActor reuses frameValue and frameChar,
     * which is harmless because no value is kept across calls.
     */
    int frameValue;
    int frameChar;
    int frameState;
    int frameCursor;
    int frameShift;
    /**
     * Scratch boxes shared by resolveHits, pushApart and boxesOverlap.
     */
    int boxAX;
    int boxAY;
    int boxAW;
    int boxAH;
    int boxBX;
    int boxBY;
    int boxBW;
    int boxBH;
    /**
     * Slots of the two fighters, set when they spawn.
     */
    int playerIdx;
    int enemyIdx;
    /**
     * Size of the area the game draws in. clipWidth also bounds sprites, screen edges and
     * projectiles.
     */
    int screenWidth = 128;
    int screenHeight = 116;
    int clipWidth = 128;
    int clipHeight = 116;
    /**
     * Offset centring the 120-pixel-wide menus: 4 px across and 0 px down.
     */
    int menuOffsetX = clipWidth - 120 >> 1;
    int menuOffsetY = clipHeight - 116 >> 1;
    /**
     * Animation counter for the menu arrows and the chosen-character frame.
     */
    int cursorPhase = 0;

    /**
     * Opens the record store, writing defaults on first run, and decodes the 21 saved values into
     * saveData.
     */
    public GameScreen(fury midletRef) {
        int i;
        int defaults[];
        byte buffer[];
        RecordStore recordstore;

        midlet = midletRef;
        setFullScreenMode(true);

        // All ten slots must be on the free list before any spawnActor call.
        initLists();
        screenOffsetX = screenWidth - 128 >> 1;
        screenOffsetY = screenHeight - 116 >> 1;
        // Defaults: ten ranking rows in the format case 10 reads, difficulty 0 at index 12, and
        // 75, the full energy, at 16 and 18-20, so a first resume starts at full energy.
        defaults = new int[] {
            0x0000000a, 0x01000009, 0x02000007, 0x00010005, 0x01010002, 0x00000012, 0x0100000c, 0x0200000a, 0x00010008, 0x01010004,
            0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x0000004b, 0x00000000, 0x0000004b, 0x0000004b,
            0x0000004b
        };
        // Only 84 bytes are stored: 21 values of four bytes each.
        buffer = new byte[88];
        try {
            // Store name kf; true creates the store when it is missing.
            recordstore = RecordStore.openRecordStore("kf", true);
            if (recordstore.getNumRecords() == 0) {
                // each value is stored as four 7-bit bytes
                for (i = 0; i < 21; i++) {
                    int value = defaults[i];
                    // Worked example: 0x0100000c gives bytes 12, 0, 0 and 8, and reading back 12 +
                    // (8 << 21) restores it. Only the low 28 bits survive, and every byte stays
                    // below 128, so it reads back as a positive number.
                    buffer[i * 4 + 0] = (byte)(value & 0x7f);
                    int rest = value >> 7;
                    buffer[i * 4 + 1] = (byte)(rest & 0x7f);
                    rest >>= 7;
                    buffer[i * 4 + 2] = (byte)(rest & 0x7f);
                    rest >>= 7;
                    buffer[i * 4 + 3] = (byte)(rest & 0x7f);
                }
                recordstore.addRecord(buffer, 0, 84);
            }
            // Record 1 is the one addRecord made on the first run. writeSaveData rewrites the same
            // record.
            buffer = recordstore.getRecord(1);
            // Inverse of the encoding above. If anything throws, the catch leaves the remaining
            // values as they are, which is 0 on a fresh object.
            for (i = 0; i < 21; i++)
                saveData[i] = buffer[i * 4 + 0] + (buffer[i * 4 + 1] << 7) + (buffer[i * 4 + 2] << 14) + (buffer[i * 4 + 3] << 21);
            recordstore.closeRecordStore();
        }
        catch(Exception e) { }
        // No ranking row is highlighted at start. State 0 begins the splash chain 0, 34, 2.
        selectedSlot = -1;
        screenState = 0;

    }

    /**
     * Starts the tick loop, which keeps going while gameThread is non-null.
     */
    synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only clears the field. run notices on its next check, and nothing waits for the thread to
     * end.
     */
    synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * One tick every 150 ms, about 6.7 per second. A key pressed since the last tick is seen for
     * exactly one tick, and if several arrive only the last is kept. Each tick waits for its paint,
     * which runs the screens' logic, so the two never overlap. stopThread ends the loop.
     */
    public void run() {
        do {
            try {
                // An interrupted sleep is ignored and the tick goes ahead.
                Thread.sleep(150L);
            }
            catch(Exception e) { }
            currentKey = queuedKey;
            queuedKey = 0;
            update();
            repaint();
            serviceRepaints();
            // Counts every pass, so blinking on menus keeps going while the fight is paused.
            frameCounter++;
        } while(gameThread != null);
    }

    /**
     * Hiding the canvas during a running fight opens the pause menu with its first option
     * selected.
     */
    public void hideNotify() {
        if (screenState == 15 && !paused) {
            paused = true;
            menuIndex = 0;
            subIndex = 0;
        }
    }

    // Key codes: -1 up, -6 down, -2 left, -5 right, -20/-22 select, -21 back
    public void update() {
        // Select during an unpaused fight opens the pause menu and clears the key. Otherwise
        // paint's pause menu would read the same press and resume at once.
        if ((currentKey == -20 || currentKey == -22) && screenState == 15 && !paused) {
            paused = true;
            menuIndex = 0;
            subIndex = 0;
            subSubIndex = 0;
            currentKey = 0;
        }
        // While paused no game state moves; paint alone drives the pause menu.
        if(paused)
            return;
        elapsedTicks++;
        tickCounter++;
        // The ring advances before this tick's key is stored, so the newest slot always holds this
        // tick's key or 0, and matchComboInputs reads backwards from it.
        historyIndex++;
        historyIndex &= 7;
        inputHistoryA[historyIndex] = 0;
        // A press goes to the first side's history, or to the second side's while # is held, and
        // only if that side's isComputer is 0.
        if(isComputer[playerIdx] == 0 && !poundHeld)
            inputHistoryA[historyIndex] = currentKey;
        inputHistoryB[historyIndex] = 0;
        if(isComputer[enemyIdx] == 0 && poundHeld)
            inputHistoryB[historyIndex] = currentKey;
        // The masks are rebuilt from nothing each tick. Only key 4, 5 and 9 bits persist, through
        // lastKeyCode.
        inputMask[0] = 0;
        inputMask[1] = 0;
        // readKeyInput adds single-key bits for the first side, then matchComboInputs adds combo
        // bits for both sides.
        readKeyInput();
        matchComboInputs();
        // Computer sides OR their own choices into the same masks as the keys.
        if(isComputer[playerIdx] != 0)
            updateAi(playerIdx);
        if(isComputer[enemyIdx] != 0)
            updateAi(enemyIdx);
        // With input locked the AI still rolls its random numbers, but every bit is dropped before
        // the actors run.
        if(inputLocked) {
            inputMask[0] = 0;
            inputMask[1] = 0;
        }
        // The previous tick's queues are discarded here and runActors fills them again.
        drawCount = 0;
        attackerCount = 0;
        targetCount = 0;
        // Order matters: runActors moves every actor, separateFighters and pushApart then settle
        // the positions, and resolveHits tests the boxes at those final positions.
        runActors();
        separateFighters();
        pushApart();
        resolveHits();
        // Specials and hits add rage without a limit. This clamp keeps the HUD bar within its 42
        // px and the super test at exactly 42.
        if(rage[playerIdx] > 42)
            rage[playerIdx] = 42;
        if(rage[enemyIdx] > 42)
            rage[enemyIdx] = 42;
    }

    /**
     * Each paint starts with a black fill of the play area. Screens that draw their own
     * backgrounds paint over it.
     */
    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(screenOffsetX, screenOffsetY, clipWidth, clipHeight);

        switch(screenState) {
        // State 0 clears once and moves to 34, which loads the splash art and enters state 2 with
        // a countdown of 30.
        case 0:
            clearScreen(g);
            screenState = 34;
            break;

        case 2:
            clearScreen(g);
            // Splash countdown: paints with values 29 to 15 show the whole picture, 14 to 0 show
            // four cut-outs of it, and -1 or select moves on to the menu. That is 31 paints, about
            // 4.6 s at 150 ms each.
            menuIndex--;
            if(menuIndex < 0 || currentKey == -20 || currentKey == -22) {
                screenState = 5;
                break;
            }
            if(menuIndex < 15) {
                drawImageClip(g, images[17], 2 + menuOffsetX, 10 + menuOffsetY, 0, 70, 49, 51);
                drawImageClip(g, images[17], 2 + menuOffsetX, 71 + menuOffsetY, 49, 106, 70, 11);
                drawImageClip(g, images[17], 74 + menuOffsetX, 53 + menuOffsetY, 49, 70, 47, 36);
                drawImageClip(g, images[17], 44 + menuOffsetX, 92 + menuOffsetY, 49, 117, 74, 13);
            } else {
                drawImageClip(g, images[17], 0 + menuOffsetX, 30 + menuOffsetY, 0, 0, 120, 70);
            }
            break;

        case 3:
        case 4:
        case 5:
            // States 3, 4 and 5 reset every cursor and pass through in one paint.
            menuIndex = 0;
            subIndex = 0;
            subSubIndex = 0;
            // A ranking row entered by leaveMatch is shown first; otherwise the main menu
            // opens.
            if(selectedSlot >= 0) {
                screenState = 10;
                loadImagesForState();
            } else {
                screenState = 6;
                loadImagesForState();
            }
            break;

        case 6:
            // Main menu. loadImagesForState is called on every paint but loads the art only while
            // slot 13 is empty.
            loadImagesForState();
            drawBackground(g);
            if(currentKey == -1 || currentKey == -2) {
                menuIndex--;
            }
            if(currentKey == -6 || currentKey == -5) {
                menuIndex++;
            }
            // The cursor wraps across six items, 0 to 5, in both directions.
            if(menuIndex < 0) {
                menuIndex = 5;
            }
            if(menuIndex > 5) {
                menuIndex = 0;
            }
            drawImageClip(g, images[13], 3 + menuOffsetX, 10 + menuOffsetY, 0, 0, 114, 47);
            drawImageClip(g, images[13], (screenWidth - 114) / 2, screenHeight - 19, 0, 49, 114, 7);
            drawImageClip(g, images[13], (screenWidth - 114) / 2, screenHeight - 10, 0, 56, 114, 7);
            g.setColor(0xffffff);
            drawText(g, "V1.0", screenWidth - 40 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
            String mainItems[] = {
                "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6392 \u884c \u699c", "\u5173\u4e8e\u6211\u4eec", "\u9000\u51fa\u6e38\u620f"
            };
            // cursorPhase toggles between 0 and 1 so the arrows shift one pixel each paint. The
            // item itself is drawn with index 9, which the 0-5 cursor never equals, so it stays
            // white.
            cursorPhase++;
            if(cursorPhase > 1)
                cursorPhase = 0;
            drawMenuItem(g, "<", 20 - cursorPhase + menuOffsetX, 75 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, cursorPhase, 0xffff00);
            drawMenuItem(g, mainItems[menuIndex], 60 + menuOffsetX, 75 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 9, 0xffff00);
            drawMenuItem(g, ">", 100 + cursorPhase + menuOffsetX, 75 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, cursorPhase, 0xffff00);
            // Select opens mode choice (7), settings (9), help (11), rankings (10) or about (13),
            // or leaves the application.
            if(currentKey == -20 || currentKey == -22) {
                switch(menuIndex) {
                case 0:
                    screenState = 7;
                    break;

                case 1:
                    screenState = 9;
                    break;

                case 2:
                    screenState = 11;
                    break;

                case 3:
                    screenState = 10;
                    subIndex = 0;
                    break;

                case 4:
                    screenState = 13;
                    break;

                case 5:
                    exitGame();
                    break;
                }
            }
            break;

        case 7:
            // Mode choice between two items, moved with up and down only.
            if(currentKey == -1) {
                menuIndex--;
            }
            if(currentKey == -6) {
                menuIndex++;
            }
            if(menuIndex < 0) {
                menuIndex = 1;
            }
            if(menuIndex > 1) {
                menuIndex = 0;
            }
            drawBackground(g);
            drawMenuItem(g, "\u5355\u4eba\u6a21\u5f0f", 60 + menuOffsetX, 25 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 0, 0xffff00);
            drawMenuItem(g, "\u751f\u5b58\u6a21\u5f0f", 60 + menuOffsetX, 50 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 1, 0xffff00);
            if(currentKey == -21) {
                menuIndex = 0;
                screenState = 6;
            }
            // Mode 0 plays against two fixed opponents. Mode 1 carries the player's energy from
            // fight to fight in carriedEnergy[0].
            if(currentKey == -20 || currentKey == -22) {
                // Frees the main-menu art before character select loads its own images.
                releaseImage(13);
                switch(menuIndex) {
                case 0:
                    gameMode = 0;
                    screenState = 19;
                    roundWins = 0;
                    break;

                case 1:
                    gameMode = 1;
                    screenState = 19;
                    roundWins = 0;
                    // Mode 1 starts the run with the player at the full 75 energy.
                    carriedEnergy[0] = 75;
                    break;
                }
                menuIndex = 0;
            }
            break;

        case 8:
            // Help demo: the player fighter acts on real input while left and right page through
            // three sub-pages for each of the three characters. Back leaves and marks the actors
            // for removal.
            if(currentKey == -21) {
                screenState = 5;
                clearImages();
                markActorsRemoved();
                drawLoading(g);
                screenFlash = false;
                return;
            }
            if(currentKey == -2) {
                // Left on sub-page 0 steps to sub-page 2 of the previous character and reloads its
                // sheet through resetHelpDemo. On character 0, page 0 it does nothing, and the
                // right key mirrors this at character 2, page 2.
                if(subIndex != 0 || subSubIndex != 0) {
                    subSubIndex--;
                    if(subSubIndex < 0) {
                        subIndex--;
                        subSubIndex = 2;
                        resetHelpDemo(g);
                        return;
                    }
                }
            }
            if(currentKey == -5) {
                if(subIndex != 2 || subSubIndex != 2) {
                    subSubIndex++;
                    if(subSubIndex > 2) {
                        subIndex++;
                        subSubIndex = 0;
                        resetHelpDemo(g);
                        return;
                    }
                }
            }
            drawBackground(g);
            drawFighters(g);
            g.setColor(0xffffff);
            int pageOffset = 0;
            if(subSubIndex == 2)
                pageOffset = subIndex * 7;
            String helpLines[] = {
                "1 : \u5411\u5de6\u8df3", "2 : \u5411\u53f3\u8df3", "4 : \u5411\u5de6\u79fb\u52a8",
                "5 : \u5411\u53f3\u79fb\u52a8", "7 : \u5411\u5de6\u56de\u907f",
                "8 : \u5411\u53f3\u56de\u907f", "", "3 : \u51fa\u62f3", "6 : \u8e22\u817f",
                "\u8df3\u8dc3\u4e2d", "3 : \u8df3\u8dc3\u51fa\u62f3", "6 : \u8df3\u8dc3\u8e22", "", "",
                "9 3 : \u7ea2\u83b2\u6740\u68cd", "9 6 : \u4e09\u8282\u68cd\u4e2d\u6bb5",
                "9 9 : \u65cb\u98ce\u68cd", "9 0 9 :", "\u8d85\u706b\u708e\u65cb\u98ce\u68cd", "", "",
                "9 3 : \u80fd\u91cf\u6ce2", "9 6 : \u706b\u7bad\u51fb", "9 9 : \u71c3\u70e7\u51b2\u62f3",
                "9 0 9 :", "    \u80fd\u91cf\u55b7\u6cc9", "", "", "9 3 : \u82b1\u8776",
                "9 6 : \u9f99\u4e4b\u821e", "9 9 : \u9f99\u708e\u821e", "9 0 9 :", "\u82b1\u4e4b\u98ce",
                "\u8df3\u8dc3\u4e2d", "9 : \u98de\u9f20\u4e4b\u821e"
            };
            for(int line = 0; line < 7; line++)
                drawText(g, helpLines[subSubIndex * 7 + line + pageOffset], 20 + menuOffsetX, line * 16 + menuOffsetY, Graphics.TOP | Graphics.LEFT);

            // Arrows show only where another page exists in that direction.
            if(subSubIndex != 0 || subIndex != 0)
                drawText(g, "<-", 0 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            if(subSubIndex != 2 || subIndex != 2)
                drawText(g, "->", 110 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            // Rage is held full on every paint, so the super move can be tried in the demo.
            rage[playerIdx] = 42;
            // Select switches the demo to the next character, wrapping after 2, and resets the
            // fighter to x 30 on the floor. Screen 33 then loads that sheet and returns here.
            if(currentKey == -20 || currentKey == -22) {
                screenState = 33;
                clearImages();
                drawLoading(g);
                subIndex++;
                if(subIndex > 2)
                    subIndex = 0;
                actionId[playerIdx] = 0;
                actorState[playerIdx] = 0;
                heightFixed[playerIdx] = 6553600;
                height[playerIdx] = 100;
                xFixed[playerIdx] = 1966080;
                x[playerIdx] = 30;
                charType[playerIdx] = subIndex;
            }
            break;

        case 9:
            // Key 1 flips the difficulty between 0 and 1, and back stores the change with
            // writeSaveData.
            if(currentKey == KEY_NUM1) {
                saveData[12] ^= 1;
            }
            if(currentKey == -21) {
                screenState = 6;
                writeSaveData();
            }
            drawBackground(g);
            g.setColor(0xffffff);
            drawText(g, "\u8bbe  \u7f6e", 60 + menuOffsetX, 25 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
            drawText(g, "1.\u96be\u5ea6", 20 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawText(g, fury.difficultyNames[saveData[12]], 70 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            break;

        case 10:
            // Ranking list. Back also clears the highlighted row so it will not be shown again.
            loadImagesForState();
            if(currentKey == -21) {
                screenState = 6;
                selectedSlot = -1;
            }
            drawBackground(g);
            // subIndex picks a page of five rows, and both ways into this screen leave it at 0.
            int firstSlot = subIndex * 5;
            for(int row = 0; row < 5; row++) {
                g.setColor(0xffffff);
                int entry = saveData[row + firstSlot];
                fillRectClip(g, 7 + menuOffsetX, 5 + row * 22 + menuOffsetY, 20, 21, 0xffffff);
                // Each row shows the icon at slot 10 plus the character from bit 24, the name for
                // difficulty bit 16 and the wins count from the low 16 bits.
                drawImageClip(g, images[7 + (entry >> 24 & 0xff) + 3], 8 + menuOffsetX, 6 + row * 22 + menuOffsetY, 0, 0, 18, 19);
                drawText(g, fury.difficultyNames[entry >> 16 & 1], 53 + menuOffsetX, 7 + row * 22 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
                drawText(g, String.valueOf(entry & 0xffff), 115 + menuOffsetX, 7 + row * 22 + menuOffsetY, Graphics.TOP | Graphics.RIGHT);
                int lineColor;
                // The row just entered by leaveMatch blinks white on every other tick.
                if(selectedSlot == row && (frameCounter & 1) == 0)
                    lineColor = 0xffffff;
                else
                    lineColor = 0xffc020;
                drawLine(g, 3 + menuOffsetX, 31 + row * 22 + menuOffsetY, 114 + menuOffsetX, 26 + row * 22 + menuOffsetY, lineColor);
            }

            break;

        case 11:
            // Help setup runs once and then passes through 33 to the demo screen 8.
            drawBackground(g);
            if(currentKey == -21) {
                menuIndex = 2;
                screenState = 6;
                break;
            }
            screenState = 33;
            // The opponent goes into list 1 with action 2, which runActors keeps alive but neither
            // draws nor lets be hit. At x 176 it is off screen, yet it gives faceOpponent and the
            // combo counters an opponent slot.
            enemyIdx = spawnActor(2, 1, 100, 0, 176, 100, 0);
            isComputer[enemyIdx] = 1;
            team[enemyIdx] = 1;
            facing[enemyIdx] = 1;
            rage[enemyIdx] = 0;
            initPushBox(0, enemyIdx);
            // The demo fighter spawns into list 0 as character 0 at x 30 on the floor, as a
            // human-controlled first side.
            playerIdx = spawnActor(0, 0, 101, 0, 30, 100, 0);
            isComputer[playerIdx] = 0;
            team[playerIdx] = 0;
            rage[playerIdx] = 0;
            facing[playerIdx] = 1;
            initPushBox(0, playerIdx);
            inputLocked = false;
            // Each fighter needs the other's slot: faceOpponent, applyAttackState and
            // alertOpponent all read opponent.
            opponent[playerIdx] = enemyIdx;
            opponent[enemyIdx] = playerIdx;
            clearImages();
            drawLoading(g);
            subIndex = 0;
            subSubIndex = 0;
            break;

        case 13:
            // About screen with contact text. Back returns to the menu with its item selected.
            if(currentKey == -21) {
                menuIndex = 4;
                screenState = 6;
            }
            drawBackground(g);
            g.setColor(0xffffff);
            drawText(g, "\u6e38\u620f\u5de5\u4f5c\u5ba4", 65 + menuOffsetX, 5 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
            drawText(g, "service@studio", 5 + menuOffsetX, 25 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawText(g, ".example", 70 + menuOffsetX, 35 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawText(g, "www.studio", 5 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawText(g, ".example", 70 + menuOffsetX, 70 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawText(g, "000-00000000", 5 + menuOffsetX, 90 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            break;

        case 15:
            // The fight advances in update. paint only draws it and, when paused, runs the
            // two-item pause menu.
            drawFightBackground(g);
            drawFighters(g);
            drawHud(g);
            if(gameMode == 3)
                break;
            if(!paused)
                break;
            fillRectClip(g, 15 + menuOffsetX, 38 + menuOffsetY, 90, 48, 0xff);
            drawRectOutline(g, 15 + menuOffsetX, 38 + menuOffsetY, 90, 48, 0xffffff);
            g.setColor(0xffffff);
            drawOption(g, "\u7ee7\u7eed\u6e38\u620f", 60 + menuOffsetX, 46 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 0);
            drawOption(g, "\u56de\u4e3b\u83dc\u5355", 60 + menuOffsetX, 62 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 1);
            // Up and down wrap the cursor between the two items.
            if(currentKey == -1)
                menuIndex--;
            if(currentKey == -6)
                menuIndex++;
            if(menuIndex < 0)
                menuIndex = 1;
            if(menuIndex > 1)
                menuIndex = 0;
            // Back resumes the fight. Select resumes on item 0 and leaves the match on item 1.
            if(currentKey == -21)
                paused = false;
            if(currentKey == -20 || currentKey == -22) {
                if(menuIndex == 0)
                    paused = false;
                if(menuIndex == 1) {
                    // Leaving through the pause menu goes through leaveMatch, which returns to
                    // the menu and may enter a ranking row.
                    leaveMatch(g);
                    paused = false;
                }
            }
            break;

        case 16:
            // Round intro: menuIndex counts down from 15, image 6 shows while it is 2 to 6, and at
            // -1 the fight begins with input unlocked and elapsedTicks at 0. That is 16 paints,
            // about 2.4 s.
            drawFightBackground(g);
            drawFighters(g);
            drawHud(g);
            menuIndex--;
            if(menuIndex > 1 && menuIndex < 7)
                drawImageClip(g, images[6], 39 + menuOffsetX, 70 + menuOffsetY, 0, 0, 42, 20);
            if(menuIndex < 0) {
                elapsedTicks = 0;
                screenState = 15;
                inputLocked = false;
                releaseImage(6);
            }
            break;

        case 17:
            // KO screen, entered from checkKo with a countdown of 100.
            drawFightBackground(g);
            drawFighters(g);
            drawHud(g);
            menuIndex--;
            // While neither fighter stands, the count runs down without the image. Once one
            // stands, or the count drops under 30, it is held to at most 30 and image 5 shows
            // while above 5. The screen therefore ends 31 paints after a fighter stands, or after
            // 101 at most.
            if(actorState[playerIdx] == 0 || actorState[enemyIdx] == 0 || menuIndex < 30) {
                if(menuIndex > 30)
                    menuIndex = 30;
                if(menuIndex > 5)
                    drawImageClip(g, images[5], 39 + menuOffsetX, 70 + menuOffsetY, 0, 0, 41, 20);
            }
            if(menuIndex < 0) {
                releaseImage(5);
                // A mode 0 match ends when either team reaches 3 KOs. Any other mode ends after a
                // single KO.
                if(koCounts[0] >= 3 || koCounts[1] >= 3 || gameMode != 0) {
                    screenState = 23;
                    // The winner's character is the player's when the player's energy is not
                    // negative.
                    if(energy[playerIdx] >= 0)
                        subIndex = charType[playerIdx];
                    else
                        subIndex = charType[enemyIdx];
                    subSubIndex = energy[playerIdx];
                    enemyEnergyLeft = energy[enemyIdx];
                } else {
                    // State 22 starts the next round without respawning the fighters.
                    screenState = 22;
                }
            }
            break;

        case 18:
            // Opens the three-slot resume select of screen 20, with its icons loaded and the
            // cursor at 0.
            screenState = 20;
            loadImagesForState();
            menuIndex = 0;
            break;

        case 19:
            // Character select: left and right rotate through the three characters, and select
            // goes on to opponent choice.
            loadImagesForState();
            if(currentKey == -21) {
                screenState = 7;
                menuIndex = 0;
            }
            if(currentKey == -2)
                menuIndex--;
            if(currentKey == -5)
                menuIndex++;
            if(menuIndex < 0)
                menuIndex = 2;
            if(menuIndex > 2)
                menuIndex = 0;
            if(currentKey == -22 || currentKey == -20) {
                playerChar = menuIndex;
                releaseImage(13);
                screenState = 26;
                break;
            }
            drawBackground(g);
            // Each portrait is drawn this many pixels from the right edge.
            int portraitOffsets[] = {
                81, 80, 75
            };
            drawImageClip(g, images[14 + menuIndex], screenWidth - portraitOffsets[menuIndex], 10, 0, 0, images[14 + menuIndex].getWidth(), images[14 + menuIndex].getHeight());
            // Each row rotates the three icons so the chosen character's icon sits in the middle
            // frame, with its neighbours left and right.
            int iconOrder[][] = {
                {
                    7, 8, 9
                }, {
                    8, 9, 7
                }, {
                    9, 7, 8
                }

            };
            g.setColor(0xffffff);
            drawText(g, fury.menuNames[menuIndex], 25, 70 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawImageClip(g, images[iconOrder[menuIndex][1]], 26, 90, 0, 0, 21, 21);
            drawRectOutline(g, 25, 89, 23, 23, 0xffffff);
            drawImageClip(g, images[iconOrder[menuIndex][0]], 53, 90, 0, 0, 21, 21);
            // The middle frame blinks: cursorPhase runs 1 to 11 and then restarts at 0, giving
            // yellow for 1 to 3 and white for 4 to 11, so 3 of every 11 paints are yellow.
            cursorPhase++;
            if(cursorPhase > 3) {
                drawRectOutline(g, 52, 89, 23, 23, 0xffffff);
            } else {
                drawRectOutline(g, 52, 89, 23, 23, 0xffff00);
            }
            if(cursorPhase > 10)
                cursorPhase = 0;
            drawImageClip(g, images[iconOrder[menuIndex][2]], 81, 90, 0, 0, 21, 21);
            drawRectOutline(g, 80, 89, 23, 23, 0xffffff);
            break;

        case 20:
            if(currentKey == -21) {
                screenState = 7;
                menuIndex = 0;
            }
            // The cursor moves with up and down. Resting on an unavailable entry also pushes it
            // forward with no key pressed.
            int step = 0;
            if(currentKey == -1)
                step = -1;
            if(currentKey == -6)
                step = 1;
            // A negative carriedEnergy entry is unavailable, and the loop steps past it; with no
            // key pressed it steps forward.
            if(step == 0 && carriedEnergy[menuIndex] < 0)
                step = 1;
            // Example: with menuIndex 0, entry 1 at -1 and down pressed, the loop passes entry 1
            // and stops on entry 2.
            do {
                menuIndex += step;
                if(menuIndex < 0)
                    menuIndex = 2;
                if(menuIndex > 2)
                    menuIndex = 0;
            } while(carriedEnergy[menuIndex] < 0);
            if(currentKey == -20 || currentKey == -22) {
                if(carriedEnergy[menuIndex] >= 0) {
                    playerChar = menuIndex;
                    screenState = 26;
                    break;
                }
            }
            drawBackground(g);
            for(int item = 0; item < 3; item++) {
                int frameColor = 0xffffff;
                drawMenuItem(g, fury.menuNames[item], 30 + menuOffsetX, 24 + item * 30 + menuOffsetY, Graphics.TOP | Graphics.LEFT, item, 0xffff00);
                if(menuIndex == item) {
                    // The chosen frame cycles through three yellow shades and white with the low
                    // two bits of frameCounter.
                    if((frameCounter & 3) == 0)
                        frameColor = 0xffff00;
                    else
                    if((frameCounter & 3) == 1)
                        frameColor = 0xffff50;
                    else
                    if((frameCounter & 3) == 2)
                        frameColor = 0xffffa0;
                }
                fillRectClip(g, 6 + menuOffsetX, 23 + item * 30 + menuOffsetY, 22, 23, frameColor);
                drawImageClip(g, images[7 + item * 2], 8 + menuOffsetX, 25 + item * 30 + menuOffsetY, 0, 0, 18, 19);
            }

            g.setColor(0xffffff);
            drawText(g, "\u80dc\u5229:" + roundWins, 110 + menuOffsetX, 0 + menuOffsetY, Graphics.TOP | Graphics.RIGHT);
            // Each bar is carriedEnergy pixels wide inside a 77-pixel outline, so 75 fills it.
            for(int bar = 0; bar < 3; bar++) {
                drawRectOutline(g, 35 + menuOffsetX, 42 + bar * 32 + menuOffsetY, 77, 7, 0xffffff);
                fillRectClip(g, 36 + menuOffsetX, 43 + bar * 32 + menuOffsetY, carriedEnergy[bar], 5, 0xffff00);
            }

            break;

        case 21:
            // A fresh fight spawns both fighters into list 0, the enemy first, so in every tick
            // the enemy's handler runs before the player's. The enemy gets priority 100 and the
            // player 101.
            enemyIdx = spawnActor(0, 0, 100, enemyChar, 94, 100, 0);
            isComputer[enemyIdx] = 1;
            team[enemyIdx] = 1;
            rage[enemyIdx] = 0;
            // initPushBox gives every sheet the same 16 by 20 box.
            initPushBox(enemyChar, enemyIdx);
            playerIdx = spawnActor(0, 0, 101, playerChar, 34, 100, 0);
            isComputer[playerIdx] = 0;
            team[playerIdx] = 0;
            rage[playerIdx] = 0;
            initPushBox(playerChar, playerIdx);
            opponent[playerIdx] = enemyIdx;
            opponent[enemyIdx] = playerIdx;
        // fall through

        case 22:
            // Reset shared with case 21 for every round. The fighters start on the floor at x 34
            // and 94, facing each other, in the stand action, with input locked until the intro
            // ends.
            sidesSwapped = false;
            inputLocked = true;
            x[playerIdx] = 34;
            xFixed[playerIdx] = x[playerIdx] << 16;
            height[playerIdx] = 100;
            heightFixed[playerIdx] = 6553600;
            facing[playerIdx] = 0;
            statusFlags[playerIdx] = 0;
            actionId[playerIdx] = 0;
            actorState[playerIdx] = 0;
            x[enemyIdx] = 94;
            xFixed[enemyIdx] = x[enemyIdx] << 16;
            height[enemyIdx] = 100;
            heightFixed[enemyIdx] = 6553600;
            facing[enemyIdx] = 1;
            statusFlags[enemyIdx] = 0;
            actionId[enemyIdx] = 0;
            actorState[enemyIdx] = 0;
            // In mode 1 the player starts with the energy in carriedEnergy[0]; otherwise
            // both fighters start full at 75.
            if(gameMode == 1) {
                energy[playerIdx] = carriedEnergy[0];
                displayEnergy[playerIdx] = carriedEnergy[0];
            } else {
                energy[playerIdx] = 75;
                displayEnergy[playerIdx] = 75;
            }
            energy[enemyIdx] = 75;
            displayEnergy[enemyIdx] = 75;
            // Gives the round intro of screen 16 its countdown of 15.
            menuIndex = 15;
            screenState = 16;
            loadImagesForState();
            break;

        case 23:
            // Settles a finished match. subSubIndex holds the player's energy from case 17, so
            // zero or more counts as a win.
            clearImages();
            markActorsRemoved();
            if(subSubIndex >= 0) {
                roundWins++;
                if(gameMode == 1) {
                    // Example: a win after 300 ticks gives (900 - 300) / 30 = 20, and after 60
                    // ticks 28. After 600 ticks the result is 10, which is raised to the minimum
                    // of 20.
                    int bonus = (900 - elapsedTicks) / 30;
                    if(bonus < 20)
                        bonus = 20;
                    // The bonus adds to the energy left, capped at 75: 60 left plus 28 gives 88,
                    // cut to 75.
                    carriedEnergy[0] = subSubIndex;
                    carriedEnergy[0] += bonus;
                    if(carriedEnergy[0] >= 75)
                        carriedEnergy[0] = 75;
                    screenState = 26;
                    // Progress is stored with the energy before the bonus, and screen 30 reads
                    // these three values back to resume the run.
                    saveData[14] = playerChar;
                    saveData[15] = roundWins;
                    saveData[16] = subSubIndex;
                    writeSaveData();
                    break;
                }
                // Mode 0 wins and every loss go on to the result screen through state 24.
                screenState = 24;
                break;
            }
            screenState = 24;
            break;

        case 24:
            // Loads the portraits and gives screen 25 a countdown of 100.
            screenState = 25;
            loadImagesForState();
            menuIndex = 100;
            break;

        case 25:
            // Result screen: coloured panels, the portrait of the winning character at the right,
            // and text below it.
            fillRectClip(g, 0, 0, screenWidth, screenHeight, 0);
            fillRectClip(g, 0, 0, 72, 37, 0x3333ff);
            fillRectClip(g, 0, 39, 72, 37, 0xcc0000);
            fillRectClip(g, 0, 78, 72, 37, 0xcc00ff);
            fillRectClip(g, 75, 0, 25, 115, 0xff9900);
            fillRectClip(g, 102, 0, 75, 24, 0xffffff);
            fillRectClip(g, 102, 27, 75, 88, 0xccff33);
            drawImageClip(g, images[14 + subIndex], screenWidth - images[14 + subIndex].getWidth(), 80 - images[14 + subIndex].getHeight(), 0, 0, images[14 + subIndex].getWidth(), images[14 + subIndex].getHeight());
            g.setColor(0xffffff);
            // A mode 0 win with at least two fights won shows a single closing line. Everything
            // else shows the two lines picked by the winner's character.
            if(gameMode == 0 && subSubIndex >= 0 && roundWins >= 2) {
                String endLines[] = {
                    "\u8fd8\u53ef\u4ee5\u561b.", "\u4e0d\u9519...", "\u8c22\u8c22\uff01\u4f60\u7684\u652f\u6301"
                };
                drawText(g, endLines[subIndex], 5 + menuOffsetX, 92 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                String tauntLines[] = {
                    "\u8d62\u5f97\u592a\u8f7b\u677e\u4e86\uff0c\u4e0b\u6b21", "\u6765\u5f3a\u4e00\u70b9\u7684\u5427\uff01",
                    "\u529b\u91cf\u538b\u5236\uff0c\u4f60\u4e5f\u6765", "\u8bd5\u8bd5\u5427",
                    "\u518d\u52aa\u529b\u70b9\uff0c\u4f60\u53ef\u4ee5", "\u8d76\u4e0a\u6211\u7684"
                };
                drawText(g, tauntLines[subIndex * 2], 5 + menuOffsetX, 82 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
                drawText(g, tauntLines[subIndex * 2 + 1], 5 + menuOffsetX, 98 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            // Leaves after 101 paints or on select.
            menuIndex--;
            if(menuIndex >= 0 && currentKey != -20 && currentKey != -22)
                break;
            // A loss, or a win that brings the run to two wins, ends the game through screen 28.
            // Any other win goes on to the next opponent.
            if(subSubIndex >= 0) {
                if(roundWins >= 2) {
                    menuIndex = 40;
                    screenState = 28;
                } else {
                    screenState = 26;
                }
            } else {
                menuIndex = 40;
                screenState = 28;
            }
            clearImages();
            break;

        case 26:
            // Mode 0 opponents come from a fixed table by character and fights won. Example:
            // character 1 meets character 2 first and then character 0.
            if(gameMode == 0) {
                byte opponents[][] = new byte[][] {
                    {
                        2, 1
                    }, {
                        2, 0
                    }, {
                        0, 1
                    }

                };
                enemyChar = opponents[playerChar][roundWins];
            } else
            if(!keepEnemyChar) {
                // Out of 256: 82 for character 0, 82 for character 1, 92 for character 2. With
                // keepEnemyChar set, enemyChar is kept as it is.
                int roll = random.nextInt() & 0xff;
                // The roll is the low byte of a random int, so 0 to 81 picks 0, 82 to 163 picks 1,
                // and 164 to 255 picks 2.
                if(roll < 82)
                    enemyChar = 0;
                else
                if(roll < 164)
                    enemyChar = 1;
                else
                    enemyChar = 2;
            }
            // A new opponent starts a fresh KO count.
            koCounts[0] = 0;
            koCounts[1] = 0;
            // The versus screen gets 21 paints, and its icons load now.
            menuIndex = 20;
            screenState = 27;
            loadImagesForState();
            break;

        case 27:
            if(gameMode == 1) {
                g.setColor(0xffffff);
                drawText(g, "\u80dc\u5229:" + roundWins, 110 + menuOffsetX, 10 + menuOffsetY, Graphics.TOP | Graphics.RIGHT);
            }
            drawLine(g, 0 + menuOffsetX, 30 + menuOffsetY, 120 + menuOffsetX, 30 + menuOffsetY, 0xffffff);
            drawLine(g, 0 + menuOffsetX, 100 + menuOffsetY, 120 + menuOffsetX, 100 + menuOffsetY, 0xffffff);
            fillRectClip(g, 10 + menuOffsetX, 50 + menuOffsetY, 20, 21, 0xffffff);
            // The player side uses the second icon set at 10-12 and the enemy the first set at
            // 7-9.
            drawImageClip(g, images[7 + playerChar + 3], 11 + menuOffsetX, 51 + menuOffsetY, 0, 0, 18, 19);
            fillRectClip(g, 90 + menuOffsetX, 50 + menuOffsetY, 20, 21, 0xffffff);
            drawImageClip(g, images[7 + enemyChar], 91 + menuOffsetX, 51 + menuOffsetY, 0, 0, 18, 19);
            g.setColor(0xffffff);
            String fighterNames[] = {
                "\u6bd4\u5229", "\u7279\u745e", "\u821e"
            };
            drawText(g, fighterNames[playerChar], 10 + menuOffsetX, 80 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            drawText(g, fighterNames[enemyChar], 110 + menuOffsetX, 80 + menuOffsetY, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "\u5bf9", 60 + menuOffsetX, 50 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
            // Any key ends the wait, not only select, because waiting also requires currentKey to
            // be 0.
            menuIndex--;
            if(menuIndex >= 0 && currentKey != -20 && currentKey != -22 && currentKey == 0)
                break;
            drawLoading(g);
            clearImages();
            // State 21 spawns the fighters on the next paint.
            screenState = 21;
            break;

        case 28:
            g.setColor(0xffffff);
            drawText(g, "\u6e38\u620f\u7ed3\u675f", 60 + menuOffsetX, 60 + menuOffsetY, Graphics.TOP | Graphics.HCENTER);
            // Waits 40 ticks or for select, then leaves through leaveMatch.
            menuIndex--;
            // Waits 41 paints at most after case 25 sets the countdown to 40.
            if(menuIndex >= 0 && currentKey != -20 && currentKey != -22)
                break;
            drawLoading(g);
            clearImages();
            leaveMatch(g);
            break;

        case 29:
            // Resume menu: up or down toggles between starting a new run and continuing the saved
            // one.
            if(currentKey == -1 || currentKey == -6) {
                menuIndex++;
                menuIndex &= 1;
            }
            drawBackground(g);
            drawMenuItem(g, "\u65b0\u7684\u6218\u6597", 60 + menuOffsetX, 40 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 0, 0xffff00);
            drawMenuItem(g, "\u7ee7\u7eed\u6218\u6597", 60 + menuOffsetX, 70 + menuOffsetY, Graphics.TOP | Graphics.HCENTER, 1, 0xffff00);
            if(currentKey == -21) {
                menuIndex = 0;
                screenState = 7;
            }
            if(currentKey == -20 || currentKey == -22) {
                // A new run resets the progress. Mode 1 goes to character select 19. Mode 0 goes
                // to the three-slot screen 18 with every character at full energy.
                if(menuIndex == 0) {
                    skipResult = false;
                    if(gameMode == 1) {
                        screenState = 19;
                        roundWins = 0;
                        carriedEnergy[0] = 75;
                    } else {
                        screenState = 18;
                        roundWins = 0;
                        carriedEnergy[0] = 75;
                        carriedEnergy[1] = 75;
                        carriedEnergy[2] = 75;
                        savedEnergy = 75;
                        keepEnemyChar = false;
                    }
                } else {
                    // Continuing in mode 1 shows the saved run on screen 30 before restoring it.
                    skipResult = false;
                    if(gameMode == 1) {
                        screenState = 30;
                    } else {
                        // Continuing in mode 0 restores the wins and each character's energy from
                        // saveData 17-20. A stored value above 75 becomes -1, which marks that
                        // character as unavailable.
                        screenState = 18;
                        roundWins = saveData[17];
                        carriedEnergy[0] = saveData[18];
                        if(carriedEnergy[0] > 75)
                            carriedEnergy[0] = -1;
                        carriedEnergy[1] = saveData[19];
                        if(carriedEnergy[1] > 75)
                            carriedEnergy[1] = -1;
                        carriedEnergy[2] = saveData[20];
                        if(carriedEnergy[2] > 75)
                            carriedEnergy[2] = -1;
                        savedEnergy = 75;
                        keepEnemyChar = false;
                    }
                }
                menuIndex = 0;
            }
            break;

        case 30:
            // Mode 1 resume screen: back returns to the resume menu with "continue" selected.
            if(currentKey == -21) {
                menuIndex = 1;
                screenState = 29;
            }
            // Select restores the saved character, wins and energy and goes on to pick the next
            // opponent. A stored energy above 75 becomes -1.
            if(currentKey == -20 || currentKey == -22) {
                roundWins = saveData[15];
                carriedEnergy[0] = saveData[16];
                if(carriedEnergy[0] > 75)
                    carriedEnergy[0] = -1;
                playerChar = saveData[14];
                screenState = 26;
            }
            drawBackground(g);
            g.setColor(0xffffff);
            drawText(g, "\u80dc\u5229:" + saveData[15], 60 + menuOffsetX, 50 + menuOffsetY, Graphics.TOP | Graphics.LEFT);
            fillRectClip(g, 20 + menuOffsetX, 50 + menuOffsetY, 20, 21, 0xffffff);
            drawImageClip(g, images[7 + saveData[14] * 2], 21 + menuOffsetX, 51 + menuOffsetY, 0, 0, 18, 19);
            drawRectOutline(g, 20 + menuOffsetX, 80 + menuOffsetY, 77, 7, 0xffffff);
            // The energy bar is drawn straight from the saved value, at its pixel width.
            fillRectClip(g, 21 + menuOffsetX, 81 + menuOffsetY, saveData[16], 5, 0xffff00);
            break;

        case 31:
            // Back returns to the resume menu. Nothing else is shown beyond the background.
            if(currentKey == -21) {
                menuIndex = 0;
                screenState = 29;
            }
            drawBackground(g);
            break;

        case 33:
            // Loads the demo character's sheet together with its mirrored copy, then returns to
            // screen 8.
            screenState = 8;
            loadImage(subIndex);
            break;

        case 34:
            // Splash setup: menuIndex 30 is the countdown of state 2.
            clearScreen(g);
            screenState = 2;
            menuIndex = 30;
            loadImagesForState();
            break;

        default:
            break;
        }
    }

    /**
     * Eight horizontal bands: four at the top and the same four mirrored at the bottom, darker
     * towards the middle. With height 116 the bands are 116/21 = 5, 116/18 = 6 and 116/14 = 8 px,
     * so the top ones end at 5, 11, 17 and 25 and the bottom ones start at 111, 105, 99 and 91.
     */
    public void drawBackground(Graphics g) {
        fillRectClip(g, 0, 0, screenWidth, screenHeight / 21, 0x2828a8);
        fillRectClip(g, 0, screenHeight / 21, screenWidth, screenHeight / 18, 0x202078);
        fillRectClip(g, 0, screenHeight / 21 + screenHeight / 18, screenWidth, screenHeight / 18, 0x181838);
        fillRectClip(g, 0, screenHeight / 21 + 2 * screenHeight / 18, screenWidth, screenHeight / 14, 0x080818);
        fillRectClip(g, 0, screenHeight - screenHeight / 21, screenWidth, screenHeight / 21, 0x2828a8);
        fillRectClip(g, 0, screenHeight - screenHeight / 21 - screenHeight / 18, screenWidth, screenHeight / 18, 0x202078);
        fillRectClip(g, 0, screenHeight - screenHeight / 21 - 2 * screenHeight / 18, screenWidth, screenHeight / 18, 0x181838);
        fillRectClip(g, 0, screenHeight - screenHeight / 21 - 2 * screenHeight / 18 - screenHeight / 14, screenWidth, screenHeight / 14, 0x080818);
    }

    /**
     * Same fighter reset as select on screen 8, written in hex: 0x640000 is 100 << 16 and 0x1e0000
     * is 30 << 16. Case 8 returns straight after, since screen 33 reloads the images.
     */
    public void resetHelpDemo(Graphics g) {
        screenState = 33;
        clearImages();
        drawLoading(g);
        actionId[playerIdx] = 0;
        actorState[playerIdx] = 0;
        heightFixed[playerIdx] = 0x640000;
        height[playerIdx] = 100;
        xFixed[playerIdx] = 0x1e0000;
        x[playerIdx] = 30;
        charType[playerIdx] = subIndex;
    }

    public void drawFightBackground(Graphics g) {
        if(screenFlash) {
            // Mode 0 covers the top 88 px with white for one paint and ends the flash.
            if(flashMode == 0) {
                screenFlash = false;
                fillRectClip(g, 0, 0, clipWidth, 88, 0xffffff);
                return;
            }
            // Mode 1 starts at 4 and alternates blue and background: 3 blue, 2 background, 1 blue,
            // then 0 background with the flash ended.
            if(flashMode == 1) {
                flashTicks--;
                if(flashTicks <= 0)
                    screenFlash = false;
                if((flashTicks & 1) != 0) {
                    fillRectClip(g, 0, 0, clipWidth, 88, 0xff);
                    return;
                }
            } else
            if(flashMode == 2) {
                // Mode 2 starts at 8 and alternates red on odd counts and white on even ones, with
                // no background for eight paints.
                flashTicks--;
                if(flashTicks <= 0)
                    screenFlash = false;
                if((flashTicks & 1) != 0) {
                    fillRectClip(g, 0, 0, clipWidth, 88, 0xff0000);
                    return;
                }
                fillRectClip(g, 0, 0, clipWidth, 88, 0xffffff);
                return;
            }
        }
        // The background is drawn shakeOffset pixels lower, with its height cut to match. The
        // offset is cleared at once, so a shake lasts one paint.
        drawImageClip(g, images[4], 0, shakeOffset, 0, 0, clipWidth, clipHeight - shakeOffset);
        shakeOffset = 0;
        // shadows under the fighters
        if(height[playerIdx] == 100) {
            // A fighter on the floor gets the full shadow and one up to 30 px above it a smaller
            // one. Higher than that, no shadow is drawn.
            fillRectClip(g, x[playerIdx] - 8 + 2, 98, 13, 5, 0x3c3c3c);
            fillRectClip(g, x[playerIdx] - 8, 99, 2, 3, 0x3c3c3c);
            fillRectClip(g, x[playerIdx] - 8 + 15, 99, 2, 3, 0x3c3c3c);
        } else if(height[playerIdx] >= 70) {
            fillRectClip(g, x[playerIdx] - 5 + 2, 98, 7, 5, 0x3c3c3c);
            fillRectClip(g, x[playerIdx] - 5, 99, 2, 3, 0x3c3c3c);
            fillRectClip(g, x[playerIdx] - 5 + 15, 99, 2, 3, 0x3c3c3c);
        }
        if(height[enemyIdx] == 100) {
            fillRectClip(g, x[enemyIdx] - 8 + 2, 98, 13, 5, 0x3c3c3c);
            fillRectClip(g, x[enemyIdx] - 8, 99, 2, 3, 0x3c3c3c);
            fillRectClip(g, x[enemyIdx] - 8 + 15, 99, 2, 3, 0x3c3c3c);
        } else if(height[enemyIdx] >= 70) {
            fillRectClip(g, x[enemyIdx] - 5 + 2, 98, 7, 5, 0x3c3c3c);
            fillRectClip(g, x[enemyIdx] - 5, 99, 2, 3, 0x3c3c3c);
            fillRectClip(g, x[enemyIdx] - 5 + 15, 99, 2, 3, 0x3c3c3c);
        }
        // When both fighters use the same sheet, a blue mark is drawn under the player.
        if(charType[playerIdx] == charType[enemyIdx])
            fillRectClip(g, x[playerIdx] - 6, 100, 12, 2, 0xff);
    }

    public void drawFighters(Graphics g) {
        // selection sort by draw priority
        for(int j = 0; j < drawCount - 1; j++) {
            // Selection sort, ascending, over at most ten entries.
            int lowest = j;
            for(int k = j + 1; k < drawCount; k++)
                if(priority[drawOrder[lowest]] > priority[drawOrder[k]])
                    lowest = k;

            if(j != lowest) {
                int swap = drawOrder[j];
                drawOrder[j] = drawOrder[lowest];
                drawOrder[lowest] = swap;
            }
        }

        // Lower priority is drawn first, so later actors cover earlier ones. Each actor draws its
        // sprite parts in the order A, B, C, and drawFighterFrame skips any part set to -1.
        for(int k = 0; k < drawCount; k++) {
            int actor = drawOrder[k];
            int px = x[actor];
            drawFighterFrame(g, px, height[actor], charType[actor], spriteA[actor], facing[actor]);
            drawFighterFrame(g, px, height[actor], charType[actor], spriteB[actor], facing[actor]);
            drawFighterFrame(g, px, height[actor], charType[actor], spriteC[actor], facing[actor]);
        }

    }

    /**
     * Clears the top 28 px to black, then draws the player's icon, energy, rage, KO pips and combo
     * count on the left, and the enemy's mirrored on the right.
     */
    public void drawHud(Graphics g) {
        int margin = 4;
        fillRectClip(g, 0, 0, screenWidth, 28, 0);
        if(playerIdx < 0 || enemyIdx < 0) {
            return;
        } else {
            int playerEnergy = energy[playerIdx];
            int playerShown = displayEnergy[playerIdx];
            if(playerEnergy < 0)
                playerEnergy = 0;
            drawRectOutline(g, 1, 1, 20, 21, 0xffffff);
            // The player side uses the second icon set at 10-12, as on the versus screen.
            drawImageClip(g, images[7 + playerChar + 3], 2, 2, 0, 0, 18, 19);
            drawRectOutline(g, 20, 2, 77, 7, 0xffffff);
            // Yellow shows the current energy, and red shows the part lost but not yet caught up
            // by displayEnergy. Example: energy 50 with 60 shown draws 50 px yellow and 10 px red,
            // and the red shrinks over 10 paints.
            fillRectClip(g, 21, 3, playerEnergy, 5, 0xffff00);
            if(playerEnergy != playerShown)
                fillRectClip(g, 21 + playerEnergy, 3, playerShown - playerEnergy, 5, 0xff0000);
            drawRectOutline(g, 5, screenHeight - 10, 44, 5, 0xffffff);
            int playerRage = rage[playerIdx];
            // Rage fills from the left over 42 px, and the rest of the bar is dark blue.
            fillRectClip(g, 6 + playerRage, screenHeight - 9, 42 - playerRage, 3, 0x60);
            int rageColor = 0xc0ff;
            // A full bar cycles through four colours with the low bits of tickCounter, so it
            // changes only while the game runs.
            if(rage[playerIdx] == 42)
                if((tickCounter & 3) == 0)
                    rageColor = 0xc0ff;
                else
                if((tickCounter & 3) == 1)
                    rageColor = 0xff0080;
                else
                if((tickCounter & 3) == 2)
                    rageColor = 0xffc010;
                else
                    rageColor = 0x20ff00;
            fillRectClip(g, 6, screenHeight - 9, playerRage, 3, rageColor);
            fillRectClip(g, 6 + playerRage, screenHeight - 9, 42 - playerRage, 3, 0x60);
            g.setColor(0xffffff);
            // One blue pip per KO scored, 6 px apart, starting at the left.
            for(int ko = 0; ko < koCounts[0]; ko++) {
                fillRectClip(g, 1 + ko * 6, 23, 5, 5, 0xff);
                drawRectOutline(g, 1 + ko * 6, 23, 5, 5, 0xffffff);
            }

            // Combo counts are shown from two hits up, as yellow-green text with a shadow.
            if(comboCounts[0] >= 2)
                drawShadowText(g, comboCounts[0] + "\u8fde\u51fb", 0, 28, Graphics.TOP | Graphics.LEFT, 0xffff);
            // The lag catches up by one pixel per paint, not per tick.
            if(displayEnergy[playerIdx] > energy[playerIdx])
                displayEnergy[playerIdx]--;
            int enemyEnergy = energy[enemyIdx];
            int enemyShown = displayEnergy[enemyIdx];
            if(enemyEnergy < 0)
                enemyEnergy = 0;
            drawRectOutline(g, screenWidth - 21, 1, 20, 21, 0xffffff);
            drawImageClip(g, images[7 + enemyChar], screenWidth - 20, 2, 0, 0, 18, 19);
            drawRectOutline(g, margin * 2 + 23, 14, 77, 7, 0xffffff);
            // The enemy bar grows from the right. Its left edge is 107 - energy, so 75 fills 32 to
            // 107 inside the outline that starts at 31.
            fillRectClip(g, margin * 2 + 24 + 75 - enemyEnergy, 15, enemyEnergy, 5, 0xffff00);
            if(enemyEnergy != enemyShown)
                fillRectClip(g, margin * 2 + 24 + 75 - enemyShown, 15, enemyShown - enemyEnergy, 5, 0xff0000);
            drawRectOutline(g, margin * 2 + 71, screenHeight - 10, 44, 5, 0xffffff);
            int enemyRage = rage[enemyIdx];
            fillRectClip(g, margin * 2 + 72, screenHeight - 9, 42 - enemyRage, 3, 0x60);
            int enemyRageColor = 0xc0ff;
            if(rage[enemyIdx] == 42)
                if((tickCounter & 3) == 0)
                    enemyRageColor = 0xc0ff;
                else
                if((tickCounter & 3) == 1)
                    enemyRageColor = 0xff0080;
                else
                if((tickCounter & 3) == 2)
                    enemyRageColor = 0xffc010;
                else
                    enemyRageColor = 0x20ff00;
            // The enemy's rage also grows from the right edge of its 42-pixel bar.
            fillRectClip(g, margin * 2 + 72 + 42 - enemyRage, screenHeight - 9, enemyRage, 3, enemyRageColor);
            g.setColor(0xffffff);
            // Enemy KO pips run leftward from x 122.
            for(int ko = 0; ko < koCounts[1]; ko++) {
                fillRectClip(g, margin * 2 + 114 - ko * 6, 23, 5, 5, 0xff);
                drawRectOutline(g, margin * 2 + 114 - ko * 6, 23, 5, 5, 0xffffff);
            }

            if(comboCounts[1] >= 2)
                drawShadowText(g, comboCounts[1] + "\u8fde\u51fb", margin * 2 + 120, 28, Graphics.TOP | Graphics.RIGHT, 0xffff);
            if(displayEnergy[enemyIdx] > energy[enemyIdx])
                displayEnergy[enemyIdx]--;
            return;
        }
    }

    /**
     * Walks the eight-tick key ring from the newest slot backward and checks comboTable from the
     * last entry down, so 9 0 9 is tried before 9 9. An entry {mask, n, keys..., 65535} lists its
     * keys newest first and searches n slots in all, empty ticks included. Any other key breaks
     * the match. Example: {1024, 4, KEY_NUM3, KEY_NUM9} fires when 3 was pressed after 9 within
     * four ticks.
     */
    public void matchComboInputs() {
        // Entries are tried from 5 down to 0, and the first full match wins for this side.
        for(int i = 5; i >= 0; i--) {
            // Adding 8 keeps pos positive while it counts down, and & 7 wraps it into the ring.
            int pos = historyIndex + 8;
            int matched = 0;
            // Example: newest to oldest 5, 0, 5 matches {256, 3, 5, 5}: slot 1 matches, slot 2 is
            // empty, slot 3 matches, and the terminator follows. The sequence 5, 0, 0, 5 would
            // need four slots and fails.
            for(int n = 0; n < comboTable[i][1]; n++) {
                int key = inputHistoryA[pos & 7];
                if(key == comboTable[i][2 + matched]) {
                    matched++;
                    pos--;
                } else
                if(key == 0)
                    pos--;
                else
                    break;
            }

            // Reaching the terminator means every listed key was found. The ring is then cleared
            // so the same presses cannot fire again on the next tick.
            if(comboTable[i][2 + matched] == 65535) {
                inputMask[0] |= comboTable[i][0];
                for(int k = 0; k < inputHistoryA.length; k++)
                    inputHistoryA[k] = 0;

                break;
            }
        }

        // Same scan for the second side over inputHistoryB. The key is consumed with the same
        // rules, only written as one decrement.
        for(int i = 5; i >= 0; i--) {
            int pos = historyIndex + 8;
            int matched = 0;
            for(int n = 0; n < comboTable[i][1]; n++) {
                int key = inputHistoryB[pos & 7];
                if(key == comboTable[i][2 + matched]) {
                    matched++;
                } else if(key != 0) {
                    break;
                }
                pos--;
            }

            if(comboTable[i][2 + matched] == 65535) {
                inputMask[1] |= comboTable[i][0];
                for(int k = 0; k < inputHistoryB.length; k++)
                    inputHistoryB[k] = 0;

                return;
            }
        }

    }

    // Keys 4, 5 and 9 count while held, the others once per press
    public void readKeyInput() {
        // Only the first side reads single keys here, and only while # is not held. The else chain
        // gives one bit per tick, with held 4 and 5 checked before new presses.
        if(isComputer[playerIdx] == 0 && !poundHeld) {
            // Bits: 1 key 4, 2 key 5, 4 key 3, 8 key 6, 0x10 key 7, 0x20 key 8, 0x40 key 1, 0x80
            // key 2, 0x4000 key 9.
            if(lastKeyCode == KEY_NUM4)
                inputMask[0] |= 1;
            else
            if(lastKeyCode == KEY_NUM5)
                inputMask[0] |= 2;
            else
            if(currentKey == KEY_NUM7)
                inputMask[0] |= 0x10;
            else
            if(currentKey == KEY_NUM8)
                inputMask[0] |= 0x20;
            else
            if(currentKey == KEY_NUM3)
                inputMask[0] |= 4;
            else
            if(currentKey == KEY_NUM6)
                inputMask[0] |= 8;
            else
            if(currentKey == KEY_NUM9)
                inputMask[0] |= 0x4000;
            else
            if(currentKey == KEY_NUM1)
                inputMask[0] |= 0x40;
            else
            if(currentKey == KEY_NUM2)
                inputMask[0] |= 0x80;
            // 0x8000 is set alongside any other bit while 9 is the last key down. onChargeHold
            // reads it to keep charging.
            if(lastKeyCode == KEY_NUM9)
                inputMask[0] |= 0x8000;
        }
    }

    /**
     * Picks one input for a computer fighter each tick by fixed priorities and random rolls,
     * writing into its team's mask as a human's keys would.
     */
    public void updateAi(int i)
    {
        int side = team[i];
        int target = opponent[i];
        // Distance between the two fighters in whole pixels, used by the projectile, dash and
        // distance rules below.
        int distance = absValue(x[i] - x[target]);
        // Acts only in the running fight, so the help demo's computer opponent stays idle.
        if(screenState != 15)
            return;
        // Already guarding with an attack near: keep holding away from the opponent, which
        // applyAttackState keeps as the guard state. Facing 0 means the opponent is to the right,
        // so bit 1 moves left.
        if(actorState[i] == 8 && (statusFlags[i] & 0x40) != 0)
        {
            if(facing[i] == 0)
                inputMask[side] |= 1;
            else
                inputMask[side] |= 2;
            return;
        }
        // react to incoming projectiles
        for(int other = listHeads[1]; other != -1; other = nextLink[other])
            if((statusFlags[other] & 0x20) != 0 && team[i] != team[other] && absValue(x[i] - x[other]) <= 40)
            {
                // An airborne fighter ignores the shot and goes on to the later rules.
                if(height[i] != 100)
                    continue;
                if(actorState[i] == 8)
                {
                    if(facing[i] == 0)
                        inputMask[side] |= 1;
                    else
                        inputMask[side] |= 2;
                    return;
                }
                // Half the time it holds away, which guards because moveProjectile sets the threat
                // bit. A quarter of the time it dodges. In the last quarter character 2 uses its
                // 0x800 special, and the others also hold away.
                int roll = random.nextInt();
                if(facing[i] == 0)
                {
                    switch(roll & 3)
                    {
                    case 0:
                    case 1:
                        inputMask[side] |= 1;
                        return;

                    case 2:
                        inputMask[side] |= 0x20;
                        return;

                    case 3:
                        if(charType[i] == 2)
                            inputMask[side] |= 0x800;
                        else
                            inputMask[side] |= 1;
                        return;
                    }
                } else
                {
                    switch(roll & 3)
                    {
                    case 0:
                    case 1:
                        inputMask[side] |= 2;
                        return;

                    case 2:
                        inputMask[side] |= 0x10;
                        return;

                    case 3:
                        if(charType[i] == 2)
                            inputMask[side] |= 0x800;
                        else
                            inputMask[side] |= 2;
                        return;
                    }
                }
            }

        // While dashing with 60 px or more to cover, it keeps pressing toward the opponent three
        // times in four, which keeps onDash running.
        if(actorState[i] == 5 && distance >= 60 && ((random.nextInt() & 3) != 0))
        {
            if(facing[i] == 0)
                inputMask[side] |= 2;
            else
                inputMask[side] |= 1;
            return;
        }
        // easy difficulty skips half of the turns
        if(saveData[12] == 0 && (random.nextInt() & 1) != 0)
            return;
        // Opponent at least 10 px above the floor: one time in eight it answers with a
        // character-specific special, 0x400, 0x800 or 0x1000.
        if(height[target] <= 90 && ((random.nextInt() & 7) == 0))
        {
            if(charType[i] == 0)
                inputMask[side] |= 0x400;
            else
            if(charType[i] == 1)
                inputMask[side] |= 0x800;
            else
                inputMask[side] |= 0x1000;
            return;
        }
        // Attack near: 2 rolls in 8 hold away and guard, and 1 in 8 each picks one of the two
        // dodges. The other 4 fall through to the distance rules with a fresh roll.
        if((statusFlags[i] & 0x40) != 0)
        {
            int roll = random.nextInt();
            if(facing[i] == 0)
            {
                switch(roll & 7)
                {
                case 0:
                case 1:
                    inputMask[side] |= 1;
                    return;

                case 2:
                    inputMask[side] |= 0x10;
                    return;

                case 3:
                    inputMask[side] |= 0x20;
                    return;
                }
            } else
            {
                switch(roll & 7)
                {
                case 0:
                case 1:
                    inputMask[side] |= 2;
                    return;

                case 2:
                    inputMask[side] |= 0x20;
                    return;

                case 3:
                    inputMask[side] |= 0x10;
                    return;
                }
            }
        }
        int roll = random.nextInt();
        // Within 40 px, out of 16: 3 punch, 3 kick, 2 for each of the three specials, 1 for each
        // dodge, 1 leap and 1 jump.
        if(distance <= 40)
        {
            switch(roll & 0xf)
            {
            case 0:
            case 1:
            case 2:
                inputMask[side] |= 4;
                return;

            case 3:
            case 4:
            case 5:
                inputMask[side] |= 8;
                return;

            case 6:
            case 7:
                inputMask[side] |= 0x400;
                return;

            case 8:
            case 9:
                inputMask[side] |= 0x800;
                return;

            case 10:
            case 11:
                inputMask[side] |= 0x1000;
                return;

            case 12:
                inputMask[side] |= 0x10;
                return;

            case 13:
                inputMask[side] |= 0x20;
                return;

            // Cases 14 and 15 move away. Facing 0 means the opponent is to the right, and 0x200
            // (leap) and 0x40 (jump) both go left.
            case 14:
                if(facing[i] == 0)
                    inputMask[side] |= 0x200;
                else
                    inputMask[side] |= 0x100;
                return;

            case 15:
                if(facing[i] == 0)
                    inputMask[side] |= 0x40;
                else
                    inputMask[side] |= 0x80;
                return;
            }
            return;
        }
        // From 41 to 70 px, out of 16: 4 walk toward, 1 for each dodge, 1 jump toward, 1 for each
        // special and 1 super attempt. The other 5 do nothing.
        if(distance <= 70)
        {
            switch(roll & 0xf)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                if(facing[i] == 0)
                    inputMask[side] |= 2;
                else
                    inputMask[side] |= 1;
                return;

            case 4:
                inputMask[side] |= 0x10;
                return;

            case 5:
                inputMask[side] |= 0x20;
                return;

            case 6:
                if(facing[i] == 0)
                    inputMask[side] |= 0x80;
                else
                    inputMask[side] |= 0x40;
                return;

            case 7:
                inputMask[side] |= 0x400;
                return;

            case 8:
                inputMask[side] |= 0x800;
                return;

            case 9:
                inputMask[side] |= 0x1000;
                return;

            case 10:
                inputMask[side] |= 0x2000;
                return;
            }
            return;
        }
        // Over 70 px, out of 8: 2 walk toward, 1 dashes, 2 jump toward and 1 fires the first
        // special for characters 1 and 2. The last 2 do nothing.
        switch(roll & 7)
        {
        case 0:
        case 1:
            if(facing[i] == 0)
                inputMask[side] |= 2;
            else
                inputMask[side] |= 1;
            return;

        case 2:
            if(facing[i] == 0)
                inputMask[side] |= 0x100;
            else
                inputMask[side] |= 0x200;
            return;

        case 3:
        case 4:
            if(facing[i] == 0)
                inputMask[side] |= 0x80;
            else
                inputMask[side] |= 0x40;
            return;

        case 5:
            if(charType[i] != 0)
                inputMask[side] |= 0x400;
            return;
        }
    }

    // Leaves the match and enters the result into the ranking table
    public void leaveMatch(Graphics g) {
        // State 5 then shows the ranking if a row was entered here, or the main menu otherwise.
        drawLoading(g);
        clearImages();
        screenState = 5;
        // Actors are only marked here. runActors unlinks them on its next pass.
        markActorsRemoved();
        if(skipResult)
            return;
        // Only modes other than 0 and 3 enter the ranking.
        if(gameMode != 0 && gameMode != 3) {
            int i;
            for(i = 0; i < 5; i++) {
                int entry = saveData[i];
                // The new result goes above the first row with fewer wins. It also goes above an
                // equal row when the current difficulty is not 0 and that row is not marked as
                // difficulty 1.
                if((entry & 0xffff) < roundWins || (entry & 0xffff) == roundWins && saveData[12] != 0 && (entry & 0xff0000) != 0x10000)
                    break;
            }
            if(i < 5) {
                // Rows i to 3 move down one and row 4 is dropped. Example: rows with 10, 9, 7, 5
                // and 2 wins and 8 new wins insert at row 2, leaving 10, 9, 8, 7, 5.
                for(int k = 3; k >= i; k--) {
                    saveData[k + 1] = saveData[k];
                }

                // Row format: wins in the low 16 bits, difficulty at bit 16 and, in mode 1, the
                // character from bit 24.
                saveData[i] = roundWins;
                saveData[i] |= saveData[12] << 16;
                if(gameMode == 1)
                    saveData[i] |= playerChar << 24;
                // Case 5 sees this row and opens the ranking with it blinking.
                selectedSlot = i;
                writeSaveData();
            } else {
                selectedSlot = -1;
            }
            return;
        }
    }

    /**
     * Action 0: faces the opponent, then tries specials, then dash or leap, then basic moves. The
     * first that applies changes the state, and its first frame loads at once.
     */
    public int onStand()
    {
        faceOpponent();
        updateFrame();
        // The bits of this fighter's side for this tick, from keys or updateAi.
        int input = inputMask[team[currentActor]];
        if(!specialAction(input) && !dashOrLeap(input))
            applyAttackState(input);
        // The body enters the hit queue only while its frame has flag 8.
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 1 covers walking and backing away. The move repeats only while a direction bit stays
     * set; without input the fighter returns to standing in the same tick.
     */
    public int onWalk()
    {
        updateFrame();
        faceOpponent();
        int input = inputMask[team[currentActor]];
        if(!specialAction(input) && !dashOrLeap(input) && !applyAttackState(input))
        {
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Actions 2 and 3, punch and kick, run their script and then stand. On frames with flag 0x100
     * a special can cut in, and then specialAction queues the new move's box instead of the old
     * one.
     */
    public int onAttack()
    {
        updateFrame();
        standWhenEnded();
        if((actorFlags[currentActor] & 0x100) != 0 && specialAction(inputMask[team[currentActor]]))
        {
            queueTarget();
            queueDraw();
            return 0;
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 4, a dodge, moves at the speed set by applyAttackState until its script ends, then
     * stands.
     */
    public int onDodge()
    {
        updateFrame();
        if((actorFlags[currentActor] & 1) != 0)
        {
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        } else
        {
            moveX();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 5: gravity is applied first. An air punch, an air kick or character 2's dive may then
     * replace the jump, and landJump ends it on the floor.
     */
    public int onJump()
    {
        velY[currentActor] += accY[currentActor];
        updateFrame();
        int input = inputMask[team[currentActor]];
        // Air attacks keep the current velocity but drop horizontal acceleration.
        if((input & 4) != 0)
        {
            accX[currentActor] = 0;
            actionId[currentActor] = 9;
            actorState[currentActor] = 12;
            updateFrame();
            moveByVelocity();
        } else
        if((input & 8) != 0)
        {
            accX[currentActor] = 0;
            actionId[currentActor] = 9;
            actorState[currentActor] = 13;
            updateFrame();
            moveByVelocity();
        } else
        if((input & 0x4000) != 0 && charType[currentActor] == 2 && height[currentActor] <= 70)
        {
            // Dive: 15 px per tick down and 11 px per tick forward, with setVelocity mirroring the
            // forward part when facing 1.
            setVelocity(983040, 0, 720896, 0);
            actionId[currentActor] = 54;
            actorState[currentActor] = 28;
            updateFrame();
        } else
        {
            moveByVelocity();
        }
        landJump();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 6 plays the landing frames and then stands.
     */
    public int onLanding()
    {
        updateFrame();
        standWhenEnded();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 7, the dash, continues only while the forward key is held: bit 2 when facing 0, bit 1
     * when facing 1. On release the fighter switches to the landing state 9 under action 6, which
     * then stands.
     */
    public int onDash()
    {
        updateFrame();
        int input = inputMask[team[currentActor]];
        if((facing[currentActor] == 0 && (input & 2) != 0) || (facing[currentActor] == 1 && (input & 1) != 0))
            moveX();
        else
        {
            actorState[currentActor] = 9;
            actionId[currentActor] = 6;
            updateFrame();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 8, the leap from dashOrLeap. The x acceleration shrinks by moveTable column 9 each
     * tick, and reaching the floor returns the fighter to standing.
     */
    public int onLeap()
    {
        velY[currentActor] += accY[currentActor];
        velX[currentActor] += accX[currentActor];
        // The acceleration shrinks toward zero by the column 9 amount: 0.5 px for character 0,
        // whose leap starts with 1.5 px of drag.
        if(accX[currentActor] >= 0)
            accX[currentActor] -= moveTable[charType[currentActor]][9];
        else
            accX[currentActor] += moveTable[charType[currentActor]][9];
        moveByVelocity();
        updateFrame();
        // Example for character 0: the leap starts 2.125 px up, and with 1.75 px of gravity the
        // heights run 97.875, 97.5, 98.875 and then 102, which snaps to the floor on the third
        // onLeap tick.
        if(height[currentActor] >= 100)
        {
            heightFixed[currentActor] = 6553600;
            height[currentActor] = 100;
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 9, an air punch or kick, keeps falling under gravity. Horizontal speed decays by accX
     * and is zeroed once it is no larger than accX.
     */
    public int onAirAttack()
    {
        velX[currentActor] += accX[currentActor];
        velY[currentActor] += accY[currentActor];
        // Zeroing at that point keeps a decaying slide from reversing direction.
        if(absValue(velX[currentActor]) <= absValue(accX[currentActor]))
        {
            velX[currentActor] = 0;
            accX[currentActor] = 0;
        }
        moveByVelocity();
        updateFrame();
        landJump();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 24, the backward hop that resolveHits gives an attacker after reaction 22 or a
     * blocked type 15. Character 2 may still dive from it.
     */
    public int onReboundJump()
    {
        velX[currentActor] += accX[currentActor];
        velY[currentActor] += accY[currentActor];
        if(absValue(velX[currentActor]) <= absValue(accX[currentActor]))
        {
            velX[currentActor] = 0;
            accX[currentActor] = 0;
        }
        moveByVelocity();
        updateFrame();
        // The same dive entry as in onJump: key 9 with the fighter at least 30 px above the floor.
        if((inputMask[team[currentActor]] & 0x4000) != 0 && charType[currentActor] == 2 && height[currentActor] <= 70)
        {
            setVelocity(983040, 0, 720896, 0);
            actionId[currentActor] = 54;
            actorState[currentActor] = 28;
            updateFrame();
        }
        landJump();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 21 holds the guard while an attack is near and the back key is held, sliding under
     * the block push that applyAccel slows. Example: a block push of 7 px per tick with 1.75 px
     * decay moves 5.25 px, then 3.5 px, then stops.
     */
    public int onGuard()
    {
        applyAccel();
        moveX();
        // before is the position ahead of the clamp in keepOnScreen, so the opponent moves by
        // exactly the correction.
        int before = xFixed[currentActor];
        // The other fighter is the one pushed along at the edge.
        int other = opponent[currentActor];
        // at the screen edge the opponent is pushed along
        if(keepOnScreen(currentActor) && (statusFlags[currentActor] & 8) != 0)
        {
            // Example: a guard clamped 3 px back onto the screen moves its opponent 3 px the same
            // way.
            xFixed[other] += xFixed[currentActor] - before;
            x[other] = xFixed[other] >> 16;
        }
        updateFrame();
        int input = inputMask[team[currentActor]];
        // Any of the three checks below returns the fighter to standing. updateFrame then restarts
        // the stand script for the new state.
        if((statusFlags[currentActor] & 0x40) == 0)
        {
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        }
        if(facing[currentActor] == 0 && (input & 1) == 0)
        {
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        }
        if(facing[currentActor] == 1 && (input & 2) == 0)
        {
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 11: while down, the attacker's combo count resets. It never calls queueTarget, so a
     * lying fighter cannot be hit.
     */
    public int onLyingDown() {
        comboCounts[team[opponent[currentActor]]] = 0;
        updateFrame();
        // When the script ends and energy is not below zero, the fighter gets up through action 12
        // in state 21. A KOed fighter stays down.
        if ((actorFlags[currentActor] & 1) != 0 && energy[currentActor] >= 0) {
            actorState[currentActor] = 21;
            actionId[currentActor] = 12;
            updateFrame();
        }
        queueDraw();
        return 0;
    }

    /**
     * Action 12 plays the get-up script but accepts input like standing. It enters no hit queue,
     * so the fighter cannot be hit while rising.
     */
    public int onGettingUp() {
        updateFrame();
        standWhenEnded();
        int oldFacing = facing[currentActor];
        faceOpponent();
        int input = inputMask[team[currentActor]];
        if (!specialAction(input) && !dashOrLeap(input)) {
            applyAttackState(input);
        }
        // If no input changed the state, the facing from before is restored so the get-up plays in
        // its original direction.
        if (actorState[currentActor] == 21) {
            facing[currentActor] = oldFacing;
        }
        queueDraw();
        return 0;
    }

    /**
     * Action 10, a freeze lasting stateTimer + 1 ticks. Example: a hit sets 2, the count runs 1,
     * 0, -1, and the target resumes on the third tick, while an attacker set to 1 resumes on the
     * second.
     */
    public int onHitPause() {
        // Presses made during the freeze are OR-ed in so they are acted on when it ends.
        resumeData[currentActor] |= inputMask[team[currentActor]];
        stateTimer[currentActor]--;
        if (stateTimer[currentActor] < 0) {
            actionId[currentActor] = resumeAction[currentActor];
            // The gathered input replaces the side's mask for the rest of this tick, and the
            // resumed action runs at once with it.
            inputMask[team[currentActor]] = resumeData[currentActor];
            // A resumed action of 10 is not run again this tick; the fighter is clamped to the
            // screen instead.
            if (actionId[currentActor] != 10) {
                return runAction();
            }
            keepOnScreen(currentActor);
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 13, the ground hit slide. Example: reaction 13 starts at 8 px per tick with -2 px
     * decay, so applyAccel moves 6 px, then 4 px, then stops. Edge contact shoves the attacker by
     * the same correction, and the fighter stands when the script ends.
     */
    public int onPushback() {
        applyAccel();
        moveX();
        int before = xFixed[currentActor];
        int other = opponent[currentActor];
        if (keepOnScreen(currentActor) && (statusFlags[currentActor] & 8) != 0) {
            xFixed[other] += xFixed[currentActor] - before;
            x[other] = xFixed[other] >> 16;
        }
        updateFrame();
        standWhenEnded();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 15: flies under gravity while accX is moved 49152, 0.75 px, against its sign each
     * tick. landJump turns the landing into the landing state.
     */
    public int onSlide() {
        velY[currentActor] += accY[currentActor];
        velX[currentActor] += accX[currentActor];
        if (accX[currentActor] < 0) {
            accX[currentActor] += 49152;
        } else {
            accX[currentActor] -= 49152;
        }
        moveByVelocity();
        updateFrame();
        landJump();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Actions 14, 16 and 22 move as onSlide does, but reaching the floor knocks the fighter down
     * through landKnockdown.
     */
    public int onAirborneHit() {
        velY[currentActor] += accY[currentActor];
        velX[currentActor] += accX[currentActor];
        if (accX[currentActor] < 0) {
            accX[currentActor] += 49152;
        } else {
            accX[currentActor] -= 49152;
        }
        moveByVelocity();
        updateFrame();
        landKnockdown();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 17: while rising, gravity is cut by 0.75 px each tick, which stretches the launch.
     * Landing knocks the fighter down.
     */
    public int onLaunched() {
        velY[currentActor] += accY[currentActor];
        velX[currentActor] += accX[currentActor];
        // Example: a ground launch starts at 32 px per tick up against 9 px of gravity, so the cut
        // matters over the first ticks.
        if (velY[currentActor] < 0) {
            accY[currentActor] -= 49152;
        }
        moveByVelocity();
        updateFrame();
        landKnockdown();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 18: moves vertically only. On reaching the floor it shakes the screen, reverses the
     * vertical speed and continues as action 23 for the bounce.
     */
    public int onFloorBounce() {
        velY[currentActor] += accY[currentActor];
        moveY();
        updateFrame();
        if (height[currentActor] >= 100) {
            shakeOffset = 2;
            height[currentActor] = 100;
            heightFixed[currentActor] = 6553600;
            actorState[currentActor] = 20;
            actionId[currentActor] = 23;
            updateFrame();
            velY[currentActor] = -velY[currentActor];
        }
        queueDraw();
        return 0;
    }

    /**
     * Action 23, the bounce: it rises and falls again, and on reaching the floor lies down in
     * state 20 under action 11.
     */
    public int onBounceLand() {
        velY[currentActor] += accY[currentActor];
        moveY();
        updateFrame();
        if (height[currentActor] >= 100) {
            height[currentActor] = 100;
            heightFixed[currentActor] = 6553600;
            actorState[currentActor] = 20;
            actionId[currentActor] = 11;
            updateFrame();
        }
        queueDraw();
        return 0;
    }

    /**
     * Action 19: falls and, on the floor, is given 8 px per tick of downward speed with 4 px of
     * gravity as action 18. The next tick onFloorBounce reverses that speed into a bounce.
     */
    public int onDropped() {
        velY[currentActor] += accY[currentActor];
        moveByVelocity();
        updateFrame();
        if (height[currentActor] >= 100) {
            heightFixed[currentActor] = 6553600;
            height[currentActor] = 100;
            actorState[currentActor] = 20;
            actionId[currentActor] = 18;
            velY[currentActor] = 524288;
            accY[currentActor] = 262144;
            updateFrame();
        }
        queueDraw();
        return 0;
    }

    /**
     * Action 20 is held in place while the opponent's state is 30, 31 or 32. After that the
     * fighter is thrown as action 16: 14 px up, 6 px gravity and 12 px away from the side it
     * faces, slowing by 2 px.
     */
    public int onThrown() {
        int target = opponent[currentActor];
        if (actorState[target] != 30 && actorState[target] != 31 && actorState[target] != 32) {
            velY[currentActor] = -917504;
            accY[currentActor] = 393216;
            if (facing[currentActor] != 0) {
                velX[currentActor] = 786432;
                accX[currentActor] = -131072;
            } else {
                velX[currentActor] = -786432;
                accX[currentActor] = 131072;
            }
            actionId[currentActor] = 16;
            actorState[currentActor] = 16;
        }
        updateFrame();
        queueDraw();
        return 0;
    }

    /**
     * Action 30, a rising special. Horizontal motion stops from the apex on, and the attack box
     * counts only while rising or at the apex.
     */
    public int onSpecialRise() {
        velY[currentActor] += accY[currentActor];
        if (velY[currentActor] >= 0) {
            velX[currentActor] = 0;
        }
        moveByVelocity();
        updateFrame();
        landJump();
        if (velY[currentActor] <= 0) {
            queueAttack();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 31: a punch press at any point sets bit 2 as a buffer. When a frame with flag 0x10
     * arrives, the buffered press starts the follow-up, action 33 in state 28, and the buffer is
     * consumed.
     */
    public int onComboPunch() {
        updateFrame();
        standWhenEnded();
        if ((inputMask[team[currentActor]] & 4) != 0) {
            statusFlags[currentActor] |= 2;
        }
        if ((actorFlags[currentActor] & 0x10) != 0 && (statusFlags[currentActor] & 2) != 0) {
            actorState[currentActor] = 28;
            actionId[currentActor] = 33;
            statusFlags[currentActor] &= ~2;
            updateFrame();
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 32 links into action 33 like onComboPunch but reads no input, so only a press
     * buffered earlier triggers it.
     */
    public int onComboFinish() {
        updateFrame();
        standWhenEnded();
        if ((actorFlags[currentActor] & 0x10) != 0 && (statusFlags[currentActor] & 2) != 0) {
            actorState[currentActor] = 28;
            actionId[currentActor] = 33;
            statusFlags[currentActor] &= ~2;
            updateFrame();
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 33: a buffered kick links into action 34 in state 29, a hop 11 px per tick up with 4
     * px of gravity and 4 px per tick forward.
     */
    public int onComboKick() {
        updateFrame();
        standWhenEnded();
        if ((inputMask[team[currentActor]] & 8) != 0) {
            statusFlags[currentActor] |= 2;
        }
        if ((actorFlags[currentActor] & 0x10) != 0 && (statusFlags[currentActor] & 2) != 0) {
            actorState[currentActor] = 29;
            actionId[currentActor] = 34;
            statusFlags[currentActor] &= ~2;
            updateFrame();
            velY[currentActor] = -720896;
            accY[currentActor] = 262144;
            if (facing[currentActor] == 0) {
                velX[currentActor] = 262144;
            } else {
                velX[currentActor] = -262144;
            }
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 34 rises under gravity. A buffered 9 press on a flag 0x10 frame links into action 35
     * with a second lift of 13 px per tick, and landing goes to state 33.
     */
    public int onRisingAttack() {
        velY[currentActor] += accY[currentActor];
        moveByVelocity();
        updateFrame();
        landSpecialJump();
        if ((inputMask[team[currentActor]] & 0x4000) != 0) {
            statusFlags[currentActor] |= 2;
        }
        if ((actorFlags[currentActor] & 0x10) != 0 && (statusFlags[currentActor] & 2) != 0) {
            actorState[currentActor] = 30;
            actionId[currentActor] = 35;
            statusFlags[currentActor] &= ~2;
            updateFrame();
            velY[currentActor] = -851968;
            accY[currentActor] = 393216;
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 35 is like onSpecialRise, but the attack box counts only while still rising, not at
     * the apex.
     */
    public int onRisingFall() {
        velY[currentActor] += accY[currentActor];
        if (velY[currentActor] >= 0) {
            velX[currentActor] = 0;
        }
        moveByVelocity();
        updateFrame();
        landSpecialJump();
        if (velY[currentActor] < 0) {
            queueAttack();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 36, the charge. specialAction sets stateTimer to 10, so the charge lasts 11 ticks at
     * most; releasing 9 ends it sooner. No computer side sets 0x8000, so for them it ends on its
     * first tick.
     */
    public int onChargeHold() {
        updateFrame();
        stateTimer[currentActor]--;
        int input = inputMask[team[currentActor]];
        if (stateTimer[currentActor] < 0 || (input & 0x8000) == 0) {
            actionId[currentActor] = 37;
            actorState[currentActor] = 32;
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 37, the release swing: it keeps its box queued and stands when the script ends.
     */
    public int onChargeEnd() {
        updateFrame();
        standWhenEnded();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 40: on frames with flag 0x10 it spawns a shot 8 px ahead moving 6 px per tick. The
     * owner's bit 0x10 then stops specialAction from starting another shot until this one ends.
     */
    public int onFireProjectile() {
        updateFrame();
        if ((actorFlags[currentActor] & 0x10) != 0) {
            // Projectile: action 47 in list 1, drawn above the fighters at priority 102, from
            // sheet 1 in animation state 33.
            int shot = spawnActor(47, 1, 102, 1, x[currentActor], height[currentActor], 33);
            if (facing[currentActor] == 0) {
                xFixed[shot] += 524288;
                velX[shot] = 393216;
            } else {
                xFixed[shot] -= 524288;
                velX[shot] = -393216;
            }
            x[shot] = xFixed[shot] >> 16;
            // stateTimer links the shot to its owner. On a hit applyHitPause switches it to action
            // 48 in state 33, which removes it.
            stateTimer[shot] = currentActor;
            resumeAction[shot] = 48;
            resumeData[shot] = 33;
            statusFlags[currentActor] |= 0x10;
            statusFlags[shot] |= 0x20;
            facing[shot] = facing[currentActor];
            team[shot] = team[currentActor];
            opponent[shot] = opponent[currentActor];
        }
        standWhenEnded();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Moves the shot by velX twice, once directly and once in moveX, so a 6 px velocity covers 12
     * px per tick. Each tick it sets the threat bit on the owner's opponent, which updateAi and
     * guarding read.
     */
    public int moveProjectile() {
        int target = opponent[stateTimer[currentActor]];
        statusFlags[target] |= 0x40;
        xFixed[currentActor] += velX[currentActor];
        moveX();
        updateFrame();
        queueAttack();
        queueTarget();
        queueDraw();
        return checkProjectileOffscreen();
    }

    /**
     * Action 48 lets the owner fire again and returns 2, which makes runActors remove the shot.
     */
    public int endProjectile() {
        statusFlags[stateTimer[currentActor]] &= ~0x10;
        return 2;
    }

    /**
     * Action 41 slides with decaying speed. A buffered press on a flag 0x10 frame switches it to
     * action 42 in state 28, a 13 px per tick forward rush slowing by 4 px.
     */
    public int onRushAttack() {
        applyAccel();
        moveX();
        updateFrame();
        standWhenEnded();
        if ((actorFlags[currentActor] & 0x10) != 0 && (statusFlags[currentActor] & 2) != 0) {
            actorState[currentActor] = 28;
            actionId[currentActor] = 42;
            setVelocity(0, 0, 851968, -262144);
            statusFlags[currentActor] &= ~2;
            updateFrame();
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 52 works like onFireProjectile but fires from sheet 2 in state 32, 16 px higher, and
     * ends through action 59.
     */
    public int onFireProjectileHigh() {
        updateFrame();
        if ((actorFlags[currentActor] & 0x10) != 0) {
            int shot = spawnActor(58, 1, 102, 2, x[currentActor], height[currentActor] - 16, 32);
            if (facing[currentActor] == 0) {
                xFixed[shot] += 524288;
                velX[shot] = 393216;
            } else {
                xFixed[shot] -= 524288;
                velX[shot] = -393216;
            }
            x[shot] = xFixed[shot] >> 16;
            stateTimer[shot] = currentActor;
            resumeAction[shot] = 59;
            resumeData[shot] = 33;
            statusFlags[currentActor] |= 0x10;
            statusFlags[shot] |= 0x20;
            facing[shot] = facing[currentActor];
            team[shot] = team[currentActor];
            opponent[shot] = opponent[currentActor];
        }
        standWhenEnded();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 58 moves like the low shot, including the offscreen check.
     */
    public int moveHighProjectile() {
        return moveProjectile();
    }

    /**
     * Action 59 frees the owner and asks for the shot's removal.
     */
    public int endHighProjectile() {
        statusFlags[stateTimer[currentActor]] &= ~0x10;
        return 2;
    }

    /**
     * Action 53 plays its script with the attack box queued, then stands.
     */
    public int onSpecialRecover() {
        updateFrame();
        standWhenEnded();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 51, character 2's rising move. At the apex it switches to state 34, and the attack
     * box counts only while rising.
     */
    public int onDiveStart() {
        velY[currentActor] += accY[currentActor];
        if (velY[currentActor] >= 0) {
            actorState[currentActor] = 34;
            updateFrame();
        }
        moveByVelocity();
        updateFrame();
        landJump();
        if (velY[currentActor] < 0) {
            queueAttack();
        }
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 54, the dive started from a jump. When its script ends it continues as action 55 in
     * state 29.
     */
    public int onDiveAttack() {
        updateFrame();
        if ((actorFlags[currentActor] & 1) != 0) {
            actorState[currentActor] = 29;
            actionId[currentActor] = 55;
            updateFrame();
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 55 keeps its velocity, with no gravity, until the floor. There it faces the opponent
     * and finishes as action 56 in state 30.
     */
    public int onDiveLand() {
        moveByVelocity();
        updateFrame();
        if (height[currentActor] >= 100) {
            heightFixed[currentActor] = 6553600;
            height[currentActor] = 100;
            faceOpponent();
            actorState[currentActor] = 30;
            actionId[currentActor] = 56;
            updateFrame();
        }
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 56 plays the dive's finish, then stands.
     */
    public int onSpecialFinish() {
        updateFrame();
        standWhenEnded();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 57, character 2's super move: it plays its script with the attack box queued, then
     * stands.
     */
    public int onSuperMove() {
        updateFrame();
        standWhenEnded();
        queueAttack();
        queueTarget();
        queueDraw();
        return 0;
    }

    /**
     * Action 1 in list 1, a hit spark that plays its script once and then returns 2 for removal.
     */
    public int runEffect() {
        updateFrame();
        if ((actorFlags[currentActor] & 1) != 0) {
            return 2;
        }
        queueDraw();
        return 0;
    }

    // Walking, dodging and jumping
    public boolean applyAttackState(int input) {
        // Reads the character's moveTable row. Example for character 0: walk 4 px, back 3 px,
        // dodge 9 px, and a jump of 6 px across and 20 px up with 6.25 px of gravity.
        int type = charType[currentActor];
        int walkSpeed = moveTable[type][0];
        int dodgeSpeed = moveTable[type][5];
        int backSpeed = moveTable[type][1];
        int jumpSpeedX = moveTable[type][3];
        int jumpSpeedY = moveTable[type][2];
        int jumpGravity = moveTable[type][4];
        // Any basic move by this fighter ends the opponent team's combo count.
        comboCounts[team[opponent[currentActor]]] = 0;
        // Bit 1 moves left: toward the opponent when facing 1, away when facing 0. With an attack
        // near, moving away turns into the guard, state 8 under action 21.
        if ((input & 1) != 0) {
            if (facing[currentActor] == 0) {
                if ((statusFlags[currentActor] & 0x40) != 0) {
                    actorState[currentActor] = 8;
                    actionId[currentActor] = 21;
                    velX[currentActor] = 0;
                    accX[currentActor] = 0;
                } else {
                    actorState[currentActor] = 2;
                    actionId[currentActor] = 1;
                    velX[currentActor] = -backSpeed;
                }
            } else {
                actorState[currentActor] = 1;
                actionId[currentActor] = 1;
                velX[currentActor] = -walkSpeed;
            }
            moveX();
        } else if ((input & 2) != 0) {
            if (facing[currentActor] == 0) {
                actorState[currentActor] = 1;
                actionId[currentActor] = 1;
                velX[currentActor] = walkSpeed;
            } else if ((statusFlags[currentActor] & 0x40) != 0) {
                actorState[currentActor] = 8;
                actionId[currentActor] = 21;
                velX[currentActor] = 0;
                accX[currentActor] = 0;
            } else {
                actorState[currentActor] = 2;
                actionId[currentActor] = 1;
                velX[currentActor] = backSpeed;
            }
            moveX();
        } else if ((input & 4) != 0) {
            // Punch starts state 10 under action 2, and kick below starts state 11 under action 3.
            // queueAttack mainly raises the threat bit on the opponent here.
            actorState[currentActor] = 10;
            actionId[currentActor] = 2;
            queueAttack();
        } else if ((input & 8) != 0) {
            actorState[currentActor] = 11;
            actionId[currentActor] = 3;
            queueAttack();
        } else if ((input & 0x20) != 0) {
            // Key 8 dodges right and key 7 left. The state is 3 or 4 depending on whether that
            // direction is toward the opponent or away.
            if (facing[currentActor] == 0) {
                actorState[currentActor] = 3;
            } else {
                actorState[currentActor] = 4;
            }
            velX[currentActor] = dodgeSpeed;
            actionId[currentActor] = 4;
        } else if ((input & 0x10) != 0) {
            if (facing[currentActor] == 0) {
                actorState[currentActor] = 4;
            } else {
                actorState[currentActor] = 3;
            }
            velX[currentActor] = -dodgeSpeed;
            actionId[currentActor] = 4;
            moveX();
        } else if ((input & 0x80) != 0) {
            // Jump trace for character 0: the first move lifts 20 px. onJump then adds 6.25 px of
            // gravity per tick, giving heights 80, 66.25, 58.75, 57.5, 62.5, 73.75 and 91.25, and
            // the fighter lands on the tick after.
            actorState[currentActor] = 7;
            velX[currentActor] = jumpSpeedX;
            velY[currentActor] = -jumpSpeedY;
            accY[currentActor] = jumpGravity;
            actionId[currentActor] = 5;
            moveByVelocity();
        } else {
            // With no bit left, returning false lets onWalk fall back to standing.
            if ((input & 0x40) == 0) {
                return false;
            }
            actorState[currentActor] = 7;
            actionId[currentActor] = 5;
            velX[currentActor] = -jumpSpeedX;
            velY[currentActor] = -jumpSpeedY;
            accY[currentActor] = jumpGravity;
            moveByVelocity();
        }
        updateFrame();
        return true;
    }

    /**
     * Equal positions count as facing 1.
     */
    public void faceOpponent() {
        if (xFixed[currentActor] < xFixed[opponent[currentActor]]) {
            facing[currentActor] = 0;
        } else {
            facing[currentActor] = 1;
        }
    }

    /**
     * The shift floors negative positions, so -0.5 px becomes -1, not 0.
     */
    public void moveByVelocity() {
        heightFixed[currentActor] += velY[currentActor];
        height[currentActor] = heightFixed[currentActor] >> 16;
        xFixed[currentActor] += velX[currentActor];
        x[currentActor] = xFixed[currentActor] >> 16;
    }

    public void moveX() {
        xFixed[currentActor] += velX[currentActor];
        x[currentActor] = xFixed[currentActor] >> 16;
    }

    public void moveY() {
        heightFixed[currentActor] += velY[currentActor];
        height[currentActor] = heightFixed[currentActor] >> 16;
    }

    // Forward dash or backward leap
    public boolean dashOrLeap(int input) {
        // Dash speed, leap speeds, leap drag and leap gravity from columns 6, 7, 8, 10 and 11 of
        // moveTable.
        int type = charType[currentActor];
        int dashSpeed = moveTable[type][6];
        int leapSpeedX = moveTable[type][7];
        int leapDrag = moveTable[type][8];
        int leapSpeedY = moveTable[type][10];
        int leapGravity = moveTable[type][11];
        // 0x100 (5 5) is a rightward double tap and 0x200 (4 4) a leftward one. Toward the
        // opponent it dashes, state 5 under action 7; away from it, it leaps back, state 6 under
        // action 8.
        if ((input & 0x100) != 0) {
            if (facing[currentActor] == 0) {
                actorState[currentActor] = 5;
                actionId[currentActor] = 7;
                velX[currentActor] = dashSpeed;
                moveX();
            } else {
                actorState[currentActor] = 6;
                actionId[currentActor] = 8;
                velX[currentActor] = leapSpeedX;
                accX[currentActor] = -leapDrag;
                velY[currentActor] = -leapSpeedY;
                accY[currentActor] = leapGravity;
                moveByVelocity();
            }
        } else {
            if ((input & 0x200) == 0) {
                return false;
            }
            if (facing[currentActor] == 0) {
                actorState[currentActor] = 6;
                actionId[currentActor] = 8;
                velX[currentActor] = -leapSpeedX;
                accX[currentActor] = leapDrag;
                velY[currentActor] = -leapSpeedY;
                accY[currentActor] = leapGravity;
                moveByVelocity();
            } else {
                actorState[currentActor] = 5;
                actionId[currentActor] = 7;
                velX[currentActor] = -dashSpeed;
                moveX();
            }
        }
        // The alert and the queue check run before the new state's first frame is loaded.
        queueAttack();
        updateFrame();
        return true;
    }

    // Special moves and the super move
    public boolean specialAction(int input) {
        // Turns combo bits into moves per character. 0x400 (9 3), 0x800 (9 6) and 0x1000 (9 9) add
        // 2 rage each. 0x2000 (9 0 9) needs full rage and uses all of it.
        if ((input & 0x400) != 0) {
            // Example: character 0's 9 3 rises 20 px per tick with 6 px of gravity and moves 4 px
            // per tick forward.
            if (charType[currentActor] == 0) {
                actionId[currentActor] = 30;
                actorState[currentActor] = 25;
                setVelocity(-1310720, 393216, 262144, 0);
            } else if (charType[currentActor] == 1) {
                // A shot special does not start while the fighter's own shot is alive, yet the
                // call still returns true and adds the rage.
                if ((statusFlags[currentActor] & 0x10) == 0) {
                    actionId[currentActor] = 40;
                    actorState[currentActor] = 26;
                }
            } else if ((statusFlags[currentActor] & 0x10) == 0) {
                actionId[currentActor] = 52;
                actorState[currentActor] = 26;
            }
            rage[currentActor] += 2;
        } else if ((input & 0x800) != 0) {
            if (charType[currentActor] == 0) {
                actionId[currentActor] = 31;
                actorState[currentActor] = 26;
                setVelocity(-2490368, 917504, 917504, -126976);
            } else if (charType[currentActor] == 1) {
                actionId[currentActor] = 30;
                actorState[currentActor] = 25;
                setVelocity(-1310720, 393216, 262144, 0);
            } else {
                actionId[currentActor] = 53;
                actorState[currentActor] = 27;
            }
            rage[currentActor] += 2;
        } else if ((input & 0x1000) != 0) {
            // For characters 0 and 1 this keeps only bit 2, so a buffered press survives into the
            // new move.
            if (charType[currentActor] == 0) {
                actionId[currentActor] = 32;
                actorState[currentActor] = 27;
                statusFlags[currentActor] &= 2;
            } else if (charType[currentActor] == 1) {
                actionId[currentActor] = 41;
                actorState[currentActor] = 27;
                statusFlags[currentActor] &= 2;
                setVelocity(0, 0, 851968, -262144);
            } else {
                actionId[currentActor] = 51;
                actorState[currentActor] = 25;
                setVelocity(-1441792, 393216, 262144, 0);
            }
            rage[currentActor] += 2;
        } else {
            if ((input & 0x2000) == 0) {
                return false;
            }
            // With less than 42 rage, the bit is consumed without a move and the call still
            // returns true.
            if (rage[currentActor] >= 42) {
                if (charType[currentActor] == 0) {
                    actionId[currentActor] = 36;
                    actorState[currentActor] = 31;
                    stateTimer[currentActor] = 10;
                } else if (charType[currentActor] == 1) {
                    actionId[currentActor] = 36;
                    actorState[currentActor] = 31;
                    stateTimer[currentActor] = 10;
                } else {
                    actionId[currentActor] = 57;
                    actorState[currentActor] = 31;
                }
                // The super move empties the meter and flashes the screen blue on alternate paints
                // for four paints.
                rage[currentActor] = 0;
                screenFlash = true;
                flashMode = 1;
                flashTicks = 4;
            }
        }
        queueAttack();
        updateFrame();
        return true;
    }

    /**
     * The shot is kept while x lies strictly between -20 and 148. Past that, the owner may fire
     * again and the shot is removed.
     */
    public int checkProjectileOffscreen() {
        if (x[currentActor] > -20 && x[currentActor] < clipWidth + 20) {
            return 0;
        }
        statusFlags[stateTimer[currentActor]] &= ~0x10;
        return 2;
    }

    // Lets the opponent know that an attack is close
    public void alertOpponent() {
        int target = opponent[currentActor];
        // Range is 50 px between the two x positions. runActors clears the bit after the target's
        // next turn.
        if (absValue(x[currentActor] - x[target]) <= 50) {
            statusFlags[target] |= 0x40;
        }
    }

    /**
     * Values are given as for facing 0; facing 1 negates the two x terms.
     */
    public void setVelocity(int vy, int ay, int vx, int ax) {
        velY[currentActor] = vy;
        accY[currentActor] = ay;
        if (facing[currentActor] != 0) {
            vx = -vx;
            ax = -ax;
        }
        velX[currentActor] = vx;
        accX[currentActor] = ax;
    }

    /**
     * Flag 1 marks the end of the script, as set by updateFrame.
     */
    public void standWhenEnded() {
        if ((actorFlags[currentActor] & 1) != 0) {
            actorState[currentActor] = 0;
            actionId[currentActor] = 0;
            updateFrame();
        }
    }

    /**
     * Snaps to the floor at 100 and enters the landing state 9 under action 6.
     */
    public void landJump() {
        if (height[currentActor] >= 100) {
            heightFixed[currentActor] = 6553600;
            height[currentActor] = 100;
            actorState[currentActor] = 9;
            actionId[currentActor] = 6;
            updateFrame();
        }
    }

    /**
     * Stops once the speed is no larger than the acceleration, so decaying slides end at zero
     * instead of reversing.
     */
    public void applyAccel() {
        velX[currentActor] += accX[currentActor];
        if (absValue(velX[currentActor]) <= absValue(accX[currentActor])) {
            velX[currentActor] = 0;
            accX[currentActor] = 0;
        }
    }

    /**
     * Landing from a hit lies the fighter down, state 20 under action 11.
     */
    public void landKnockdown() {
        if (height[currentActor] >= 100) {
            heightFixed[currentActor] = 6553600;
            height[currentActor] = 100;
            actorState[currentActor] = 20;
            // -1 forces updateFrame to restart the script even if the state was already 20.
            lastState[currentActor] = -1;
            actionId[currentActor] = 11;
            updateFrame();
        }
    }

    /**
     * Gives the actor the ground launch of reaction 17: 32 px per tick up, 9 px of gravity and 6
     * px per tick sideways, in the direction currentActor faces.
     */
    public void setLaunchVelocity(int actor, int unused1, int unused2, int unused3, int unused4) {
        velY[actor] = -2097152;
        accY[actor] = 589824;
        if (facing[currentActor] == 0) {
            velX[actor] = 393216;
            accX[actor] = -32768;
        } else {
            velX[actor] = -393216;
            accX[actor] = 32768;
        }
    }

    /**
     * Landing from the rising attack goes to state 33 under action 6.
     */
    public void landSpecialJump() {
        if (height[currentActor] >= 100) {
            heightFixed[currentActor] = 6553600;
            height[currentActor] = 100;
            actorState[currentActor] = 33;
            actionId[currentActor] = 6;
            updateFrame();
        }
    }

    // Steps the animation script of the current actor
    public void updateFrame() {
        // Same state: wait out holdFrames, or stay on the last frame once the script has ended. A
        // new state restarts at position 0 with the frame flags and the one-hit bit cleared.
        if (actorState[currentActor] == lastState[currentActor]) {
            if ((actorFlags[currentActor] & 1) != 0) {
                return;
            }
            holdFrames[currentActor]--;
            if (holdFrames[currentActor] >= 0) {
                return;
            }
        } else {
            lastState[currentActor] = actorState[currentActor];
            animPos[currentActor] = 0;
            actorFlags[currentActor] = 0;
            statusFlags[currentActor] &= ~4;
        }
        // Commands are checked once each, in the order -2, -3, -4, -7, -5, so a script must list
        // them in that order before a frame. Example: animTable[0][0] loads body box -6, -25, 12,
        // 25, shows frame hold 0, flags 8, sprites 0, 1, -1, and on the next call jumps back to
        // position 0 through -2 0.
        frameValue = animData(charType[currentActor], actorState[currentActor], animPos[currentActor]);
        frameChar = charType[currentActor];
        frameState = actorState[currentActor];
        frameCursor = animPos[currentActor];
        // -2: jump to a position in the script
        if (frameValue == -2) {
            frameCursor = animData(frameChar, frameState, frameCursor + 1);
            frameValue = animData(frameChar, frameState, frameCursor);
        }
        // -3: body box
        if (frameValue == -3) {
            // -3 takes four values; the cursor skips the marker and them.
            loadBodyBox();
            frameCursor += 5;
            frameValue = animData(frameChar, frameState, frameCursor);
        }
        // -4: attack box
        if (frameValue == -4) {
            // -4 takes five values: attack type and box.
            loadAttackBox();
            frameCursor += 6;
            frameValue = animData(frameChar, frameState, frameCursor);
        }
        // -7: damage entry
        if (frameValue == -7) {
            damageIndex[currentActor] = animData(frameChar, frameState, frameCursor + 1);
            frameCursor += 2;
            frameValue = animData(frameChar, frameState, frameCursor);
        }
        // -5: shift along x
        if (frameValue == -5) {
            frameShift = animData(frameChar, frameState, frameCursor + 1);
            if (facing[currentActor] != 0) {
                frameShift = -frameShift;
            }
            // Example: a shift of 10 moves the actor 10 px forward, rightward when facing 0.
            xFixed[currentActor] += frameShift << 16;
            x[currentActor] = xFixed[currentActor] >> 16;
            frameCursor += 2;
            frameValue = animData(frameChar, frameState, frameCursor);
        }
        if (frameValue >= 0) {
            // A hold of n keeps the frame for n more calls, so 0 shows it for one tick and 2 for
            // three.
            holdFrames[currentActor] = frameValue;
            // A frame record is five values: hold, flags and three sprite indices.
            actorFlags[currentActor] = animData(frameChar, frameState, frameCursor + 1);
            spriteA[currentActor] = animData(frameChar, frameState, frameCursor + 2);
            spriteB[currentActor] = animData(frameChar, frameState, frameCursor + 3);
            spriteC[currentActor] = animData(frameChar, frameState, frameCursor + 4);
            frameCursor += 5;
            animPos[currentActor] = frameCursor;
            return;
        }
        // -1: end of the script
        if (frameValue == -1) {
            // While flag 1 stays set and the state is unchanged, later calls return early, so the
            // last frame stays on screen. standWhenEnded and similar checks use this flag to leave
            // one-shot moves.
            actorFlags[currentActor] |= 1;
            // The cursor steps past the -1, so animPos points just after it.
            frameCursor++;
        }
        animPos[currentActor] = frameCursor;
    }

    /**
     * Reads the four values after the -3 marker as x, y, w and h relative to the actor for facing
     * 0. Facing 1 adds one to x before resolveHits mirrors it.
     */
    public void loadBodyBox() {
        bodyX[currentActor] = animData(frameChar, frameState, frameCursor + 1);
        bodyY[currentActor] = animData(frameChar, frameState, frameCursor + 2);
        bodyW[currentActor] = animData(frameChar, frameState, frameCursor + 3);
        bodyH[currentActor] = animData(frameChar, frameState, frameCursor + 4);
        if (facing[currentActor] != 0) {
            bodyX[currentActor]++;
        }
    }

    /**
     * Reads the five values after the -4 marker: the hitReactionTable row, then the box as for the
     * body.
     */
    public void loadAttackBox() {
        attackType[currentActor] = animData(frameChar, frameState, frameCursor + 1);
        attackX[currentActor] = animData(frameChar, frameState, frameCursor + 2);
        attackY[currentActor] = animData(frameChar, frameState, frameCursor + 3);
        attackW[currentActor] = animData(frameChar, frameState, frameCursor + 4);
        attackH[currentActor] = animData(frameChar, frameState, frameCursor + 5);
        if (facing[currentActor] != 0) {
            attackX[currentActor]++;
        }
    }

    /**
     * Every sheet gets the same 16 by 20 box, centred on x and resting on the height line.
     */
    public void initPushBox(int sheet, int actor) {
        pushX[actor] = -8;
        pushY[actor] = -20;
        pushW[actor] = 16;
        pushH[actor] = 20;
    }

    /**
     * One entry per handler call. Actors whose handler skips this are not drawn this tick.
     */
    public void queueDraw() {
        drawOrder[drawCount] = currentActor;
        drawCount++;
    }

    /**
     * The threat alert goes out whether or not the frame's attack box is live.
     */
    public void queueAttack() {
        alertOpponent();
        if ((actorFlags[currentActor] & 4) == 0) {
            return;
        }
        attackerList[attackerCount] = currentActor;
        attackerCount++;
    }

    /**
     * Only frames with flag 8 can be hit.
     */
    public void queueTarget() {
        if ((actorFlags[currentActor] & 8) == 0) {
            return;
        }
        targetList[targetCount] = currentActor;
        targetCount++;
    }

    // Tests every queued attack box against every queued body box
    public void resolveHits() {
        // Outside the fight, boxes are queued but never tested.
        if (screenState != 15) {
            return;
        }
        // attackerList holds the attackers, entered by queueAttack when the frame has flag 4.
        // targetList holds the hittable bodies, entered by queueTarget when the frame has flag 8.
        // update empties both before runActors, so a box only counts on the tick its frame carries
        // the flag.
        for (int i1 = 0; i1 < attackerCount; i1++) {
            // Pairs on the same team are skipped, so a fighter's own shot cannot hit it.
            for (int i2 = 0; i2 < targetCount; i2++) {
                int attacker = attackerList[i1];
                int target = targetList[i2];
                if (team[attacker] != team[target]) {
                    boxAX = attackX[attacker];
                    boxAY = attackY[attacker];
                    boxAW = attackW[attacker];
                    boxAH = attackH[attacker];
                    // For facing 1 the box is mirrored around x: an offset of 5 with width 10
                    // becomes -15.
                    if (facing[attacker] != 0) {
                        boxAX = -boxAX - boxAW;
                    }
                    boxAX += x[attacker];
                    boxAY += height[attacker];
                    boxBX = bodyX[target];
                    boxBY = bodyY[target];
                    boxBW = bodyW[target];
                    boxBH = bodyH[target];
                    if (facing[target] != 0) {
                        boxBX = -boxBX - boxBW;
                    }
                    boxBX += x[target];
                    boxBY += height[target];
                    // A move whose frame had flag 0x80 sets bit 4 on its first hit. It cannot hit
                    // again until its state changes, since updateFrame clears the bit on a new
                    // state.
                    if (boxesOverlap() && (statusFlags[attacker] & 4) == 0) {
                        if ((statusFlags[target] & 0x20) != 0) {
                            // the target is a projectile
                            if ((actorFlags[attacker] & 0x400) != 0) {
                                // Reflection: the shot reverses, changes team and facing, and
                                // swaps owner and target. The old owner may fire again, while the
                                // reflector counts as having a shot out.
                                velX[target] = -velX[target];
                                team[target] ^= 1;
                                facing[target] ^= 1;
                                statusFlags[stateTimer[target]] &= ~0x10;
                                statusFlags[opponent[target]] |= 0x10;
                                int owner = stateTimer[target];
                                stateTimer[target] = opponent[target];
                                opponent[target] = owner;
                            } else if ((actorFlags[attacker] & 0x200) != 0) {
                                // Cancel: the shot jumps to its ending action and state and is
                                // removed on its end tick.
                                actionId[target] = resumeAction[target];
                                actorState[target] = resumeData[target];
                            }
                        } else {
                            // The attacker is raised above the target in draw order.
                            priority[attacker] = 101;
                            priority[target] = 100;
                            if ((actorFlags[attacker] & 0x80) != 0) {
                                statusFlags[attacker] |= 4;
                            }
                            // A target whose frame lacks guard flag 0x40 takes the hit; otherwise
                            // the code further down handles a block.
                            if ((actorFlags[target] & 0x40) == 0) {
                                comboCounts[team[attacker]]++;
                                // Example: type 4 gives reaction 18 in state 23 against a standing
                                // target, and 19 in state 18 against an airborne one.
                                int type = attackType[attacker];
                                applyHitPause(attacker, target);
                                int reaction;
                                int reactionState;
                                if (height[target] == 100) {
                                    reaction = hitReactionTable[type][0];
                                    reactionState = hitReactionTable[type][1];
                                } else {
                                    reaction = hitReactionTable[type][2];
                                    reactionState = hitReactionTable[type][3];
                                }
                                resumeAction[target] = reaction;
                                actorState[target] = reactionState;
                                actionId[target] = 10;
                                // The target waits in onHitPause for two ticks, but actorState is
                                // already the reaction state, so its script starts during the
                                // freeze.
                                stateTimer[target] = 2;
                                switch (reaction) {
                                    case 13:
                                        if (facing[attacker] == 0) {
                                            velX[target] = 524288;
                                            accX[target] = -131072;
                                        } else {
                                            velX[target] = -524288;
                                            accX[target] = 131072;
                                        }
                                        // Reaction 13: the target slides 8 px per tick away from
                                        // the attacker, slowing by 2 px, and is put on the floor.
                                        height[target] = 100;
                                        heightFixed[target] = 6553600;
                                        break;
                                    case 14:
                                        // Reaction 14 knocks the target up at 22 px per tick with
                                        // 7 px of gravity and 10 px per tick sideways.
                                        velY[target] = -1441792;
                                        accY[target] = 458752;
                                        if (facing[attacker] == 0) {
                                            velX[target] = 655360;
                                            accX[target] = -131072;
                                            break;
                                        }
                                        velX[target] = -655360;
                                        accX[target] = 131072;
                                        break;
                                    case 15:
                                    case 16:
                                        // Reactions 15 and 16 send the target 14 px per tick up
                                        // with 6 px of gravity and 12 px per tick away, slowing by
                                        // 2 px.
                                        velY[target] = -917504;
                                        accY[target] = 393216;
                                        if (facing[attacker] == 0) {
                                            velX[target] = 786432;
                                            accX[target] = -131072;
                                            break;
                                        }
                                        velX[target] = -786432;
                                        accX[target] = 131072;
                                        break;
                                    case 17:
                                        // Reaction 17 launches at 32 px per tick from the ground
                                        // or 22 px from the air, with 9 px of gravity and 6 px
                                        // sideways.
                                        if (height[target] == 100) {
                                            velY[target] = -2097152;
                                        } else {
                                            velY[target] = -1441792;
                                        }
                                        accY[target] = 589824;
                                        if (facing[attacker] == 0) {
                                            velX[target] = 393216;
                                            accX[target] = -32768;
                                            break;
                                        }
                                        velX[target] = -393216;
                                        accX[target] = 32768;
                                        break;
                                    case 18:
                                        // Reaction 18 drives the target down at 8 px per tick with
                                        // 4 px of gravity.
                                        velY[target] = 524288;
                                        accY[target] = 262144;
                                        break;
                                    case 19:
                                        // Reaction 19 spikes the target down at 16 px per tick
                                        // with 5.5 px of gravity, 12 px sideways.
                                        velY[target] = 1048576;
                                        accY[target] = 360448;
                                        if (facing[attacker] == 0) {
                                            velX[target] = 786432;
                                            break;
                                        }
                                        velX[target] = -786432;
                                        break;
                                    case 20:
                                        // Reaction 20 places the target 16 px in front of the
                                        // attacker on the floor. The attacker's pause then resumes
                                        // into action 45 in state 31.
                                        resumeAction[attacker] = 45;
                                        actorState[attacker] = 31;
                                        xFixed[target] = xFixed[attacker];
                                        if (facing[attacker] == 0) {
                                            xFixed[target] += 1048576;
                                        } else {
                                            xFixed[target] -= 1048576;
                                        }
                                        x[target] = xFixed[target] >> 16;
                                        heightFixed[target] = 6553600;
                                        break;
                                    case 22:
                                        // Reaction 22 knocks back like 15. The attacker also hops
                                        // back 20 px per tick up and 8 px per tick away, resuming
                                        // into onReboundJump.
                                        velY[target] = -917504;
                                        accY[target] = 393216;
                                        if (facing[attacker] == 0) {
                                            velX[target] = 786432;
                                            accX[target] = -131072;
                                        } else {
                                            velX[target] = -786432;
                                            accX[target] = 131072;
                                        }
                                        velY[attacker] = -1310720;
                                        accY[attacker] = 393216;
                                        if (facing[attacker] == 0) {
                                            velX[attacker] = -524288;
                                            accX[attacker] = 32768;
                                        } else {
                                            velX[attacker] = 524288;
                                            accX[attacker] = -32768;
                                        }
                                        actorState[attacker] = 7;
                                        resumeAction[attacker] = 24;
                                        break;
                                    default:
                                        break;
                                }
                                // updateFrame acts on currentActor, so it is pointed at the target
                                // here to load the reaction's first frame and body box now.
                                currentActor = target;
                                updateFrame();
                                int bonus = 0;
                                // A fighter with isComputer 1 deals roundWins / 4 extra damage.
                                // Example: after 9 wins its hits do 2 more.
                                if (isComputer[attacker] == 1) {
                                    bonus = roundWins >> 2;
                                }
                                // Column 0 of the damage row is the hit damage, and the KO test
                                // follows at once.
                                energy[target] -= fury.damageTable[damageIndex[attacker]][0] + bonus;
                                checkKo(attacker, target);
                                // Rage rises only on clean hits, not on blocks.
                                rage[attacker] += 4;
                                // Spark at the centre of the attack box, which boxA still holds in
                                // screen coordinates.
                                spawnActor(1, 1, 102, 3, boxAX + boxAW / 2, boxAY + boxAH / 2, 0);
                                // Leaves the target loop: an attacker lands at most one clean hit
                                // per tick, while blocked contacts do not stop the scan.
                                break;
                            }
                            // the target blocks
                            applyHitPause(attacker, target);
                            // The blocker freezes for two ticks like a hit target and saves its
                            // guard action to resume, unless it is already paused.
                            if (actionId[target] != 10) {
                                resumeAction[target] = actionId[target];
                                actionId[target] = 10;
                            }
                            stateTimer[target] = 2;
                            resumeData[target] = 0;
                            // The block push is 7 px per tick away with 1.75 px decay, applied by
                            // onGuard after the freeze.
                            if (facing[attacker] == 0) {
                                velX[target] = 458752;
                                accX[target] = -114688;
                            } else {
                                velX[target] = -458752;
                                accX[target] = 114688;
                            }
                            // Attack type 15 bounces the attacker back when blocked, as reaction
                            // 22 does on a hit.
                            if (attackType[attacker] == 15) {
                                velY[attacker] = -1310720;
                                accY[attacker] = 393216;
                                if (facing[attacker] == 0) {
                                    velX[attacker] = -524288;
                                    accX[attacker] = 32768;
                                } else {
                                    velX[attacker] = 524288;
                                    accX[attacker] = -32768;
                                }
                                actorState[attacker] = 7;
                                resumeAction[attacker] = 24;
                            }
                            // Column 1 of the damage row is the chip damage taken while blocking,
                            // and it can KO too.
                            energy[target] -= fury.damageTable[damageIndex[attacker]][1];
                            checkKo(attacker, target);
                            spawnActor(1, 1, 102, 3, boxAX + boxAW / 2, boxAY + boxAH / 2 + 5, 0);
                        }
                    }
                }
            }
        }
    }

    public boolean boxesOverlap() {
        if (boxAX <= boxBX + boxBW && boxBX <= boxAX + boxAW && boxAY <= boxBY + boxBH && boxBY <= boxAY + boxAH) {
            return true;
        }
        return false;
    }

    /**
     * Starts the KO when the target is below zero energy while the attacker is still at zero or
     * more. Mode 3 has no KO.
     */
    public void checkKo(int attacker, int target) {
        if (energy[target] >= 0) {
            return;
        }
        if (energy[attacker] < 0) {
            return;
        }
        if (gameMode == 3) {
            return;
        }
        // Screen 17 takes over with a countdown of 100, input locked and eight paints of red and
        // white flash.
        menuIndex = 100;
        screenState = 17;
        loadImagesForState();
        inputLocked = true;
        screenFlash = true;
        flashMode = 2;
        flashTicks = 8;
        // koCounts counts KOs per team. In mode 0 three of them end the match in screen 17.
        koCounts[team[attacker]]++;
        // Both fighters freeze for three ticks in onHitPause before the knockdown plays.
        stateTimer[target] = 3;
        stateTimer[attacker] = 3;
        // Reactions 13, 21 and 15 become the airborne knockback 16: 14 px per tick up with 3 px of
        // gravity and 8 px per tick away, slowing by 1.5 px.
        if (resumeAction[target] == 13 || resumeAction[target] == 21 || resumeAction[target] == 15) {
            velY[target] = -917504;
            accY[target] = 196608;
            if (facing[attacker] == 0) {
                velX[target] = 524288;
                accX[target] = -98304;
            } else {
                velX[target] = -524288;
                accX[target] = 98304;
            }
            resumeAction[target] = 16;
            actorState[target] = 16;
            actionId[target] = 10;
        }
        // Loads the target's new frame, as resolveHits does.
        currentActor = target;
        updateFrame();
    }

    /**
     * A projectile attacker gets no pause: it switches straight to the ending action and state
     * held in resumeAction and resumeData. A fighter attacker is parked in action 10 for two
     * ticks, and the target gets status bit 8. onGuard and onPushback use that bit to shove the
     * attacker back when the target reaches the screen edge.
     */
    public void applyHitPause(int attacker, int target) {
        if ((statusFlags[attacker] & 0x20) != 0) {
            statusFlags[target] &= ~8;
            actionId[attacker] = resumeAction[attacker];
            actorState[attacker] = resumeData[attacker];
        } else {
            // An attacker already paused keeps its saved action, so a multi-hit move does not save
            // 10 as the action to resume.
            if (actionId[attacker] != 10) {
                resumeAction[attacker] = actionId[attacker];
                actionId[attacker] = 10;
            }
            // One tick of freeze for the attacker against two for the target, so the attacker
            // recovers first.
            stateTimer[attacker] = 1;
            resumeData[attacker] = 0;
            statusFlags[target] |= 8;
        }
    }

    // Pushes overlapping fighters apart
    public void pushApart() {
        // Either fighter on a frame with flag 0x20 skips pushing; the dodge scripts carry this
        // flag.
        if ((actorFlags[playerIdx] & 0x20) == 0 && (actorFlags[enemyIdx] & 0x20) == 0) {
            boxAX = pushX[playerIdx];
            boxAY = pushY[playerIdx];
            boxAW = pushW[playerIdx];
            boxAH = pushH[playerIdx];
            // The box mirrors for facing 1, though the centred default box comes out the same.
            if (facing[playerIdx] == 1) {
                boxAX = -boxAX - boxAW;
            }
            boxAX += x[playerIdx];
            boxAY += height[playerIdx];
            boxBX = pushX[enemyIdx];
            boxBY = pushY[enemyIdx];
            boxBW = pushW[enemyIdx];
            boxBH = pushH[enemyIdx];
            if (facing[enemyIdx] == 1) {
                boxBX = -boxBX - boxBW;
            }
            boxBX += x[enemyIdx];
            boxBY += height[enemyIdx];
            // Example: player at 60 and enemy at 70 give boxes 52-68 and 62-78. The split point is
            // (52 + 16 + 62) / 2 = 65, which moves the player to 57 and the enemy to 73, so the
            // boxes just touch.
            if (boxesOverlap()) {
                if (boxAX < boxBX) {
                    int middle = (boxAX + boxAW + boxBX) / 2;
                    x[playerIdx] = middle - pushW[playerIdx] - pushX[playerIdx];
                    xFixed[playerIdx] = x[playerIdx] << 16;
                    x[enemyIdx] = middle - pushX[enemyIdx];
                    xFixed[enemyIdx] = x[enemyIdx] << 16;
                    // If the split pushes one fighter off screen, it is clamped and the other is
                    // placed right against it.
                    if (keepOnScreen(playerIdx)) {
                        x[enemyIdx] = x[playerIdx] + pushX[playerIdx] + pushW[playerIdx] - pushX[enemyIdx];
                        xFixed[enemyIdx] = x[enemyIdx] << 16;
                    }
                    if (keepOnScreen(enemyIdx)) {
                        x[playerIdx] = x[enemyIdx] + pushX[enemyIdx] - pushW[playerIdx] - pushX[playerIdx];
                        xFixed[playerIdx] = x[playerIdx] << 16;
                    }
                } else {
                    int middle = (boxBX + boxBW + boxAX) / 2;
                    x[enemyIdx] = middle - pushW[enemyIdx] - pushX[enemyIdx];
                    xFixed[enemyIdx] = x[enemyIdx] << 16;
                    x[playerIdx] = middle - pushX[playerIdx];
                    xFixed[playerIdx] = x[playerIdx] << 16;
                    if (keepOnScreen(playerIdx)) {
                        x[enemyIdx] = x[playerIdx] + pushX[playerIdx] - pushW[enemyIdx] - pushX[enemyIdx];
                        xFixed[enemyIdx] = x[enemyIdx] << 16;
                    }
                    if (keepOnScreen(enemyIdx)) {
                        x[playerIdx] = x[enemyIdx] + pushX[enemyIdx] + pushW[enemyIdx] - pushX[playerIdx];
                        xFixed[playerIdx] = x[playerIdx] << 16;
                    }
                }
            }
            return;
        }
    }

    // Keeps an actor inside the screen; true when it had to be moved
    public boolean keepOnScreen(int actor) {
        // Left edge of the push box in screen pixels.
        int left = x[actor] + pushX[actor];
        int leftMargin;
        int rightMargin;
        // The margins differ by facing: a fighter facing 0 keeps 1 px clear of the right edge, and
        // one facing 1 keeps 1 px clear of the left edge.
        if (facing[actor] == 0) {
            leftMargin = 0;
            rightMargin = 1;
        } else {
            leftMargin = 1;
            rightMargin = 0;
        }
        // Example: x 3 facing 0 puts the left edge at -5, so x becomes 8.
        if (left < leftMargin) {
            x[actor] = -pushX[actor] + leftMargin;
            xFixed[actor] = x[actor] << 16;
            return true;
        }
        // Example: facing 0 on the right puts the limit at x 128 - 16 + 8 - 1 = 119.
        if (left + pushW[actor] > clipWidth - rightMargin) {
            x[actor] = clipWidth - pushW[actor] - pushX[actor] - rightMargin;
            xFixed[actor] = x[actor] << 16;
            return true;
        }
        return false;
    }

    // Keeps the fighters from passing through each other
    public void separateFighters() {
        // Positive when the player is to the right of the enemy.
        int diff = xFixed[playerIdx] - xFixed[enemyIdx];
        if ((actorFlags[playerIdx] & 0x800) == 0 && (actorFlags[enemyIdx] & 0x800) == 0) {
            if (!sidesSwapped) {
                if (diff > 0) {
                    // Example with body boxes at -6 and 12 wide: the player at 70 and the enemy at
                    // 60 give (70 - 6 + 12 + 60 - 6) / 2 = 65. The player goes back to 59 and the
                    // enemy to 71, with the bodies meeting at 65.
                    int middle = (x[playerIdx] + bodyX[playerIdx] + bodyW[playerIdx] + x[enemyIdx] + bodyX[enemyIdx]) / 2;
                    x[playerIdx] = middle - bodyX[playerIdx] - bodyW[playerIdx];
                    x[enemyIdx] = middle - bodyX[enemyIdx];
                    xFixed[playerIdx] = x[playerIdx] << 16;
                    xFixed[enemyIdx] = x[enemyIdx] << 16;
                    sidesSwapped = false;
                }
            } else if (diff < 0) {
                // Mirror case: the player belongs on the right and has crossed to the left.
                int middle = (x[playerIdx] + bodyX[playerIdx] + x[enemyIdx] + bodyX[enemyIdx] + bodyW[enemyIdx]) / 2;
                x[playerIdx] = middle - bodyX[playerIdx];
                x[enemyIdx] = middle - bodyX[enemyIdx] - bodyW[enemyIdx];
                xFixed[playerIdx] = x[playerIdx] << 16;
                xFixed[enemyIdx] = x[enemyIdx] << 16;
                sidesSwapped = true;
            }
            return;
        }
        // While either fighter may pass through (frame flag 0x800), crossing is allowed and
        // sidesSwapped follows the current order.
        if (diff <= 0) {
            sidesSwapped = false;
        } else {
            sidesSwapped = true;
        }
    }

    /**
     * Chains 0 through 9 as the free list and empties both actor lists.
     */
    public void initLists() {
        for (int i = 0; i < 2; i++) {
            listHeads[i] = -1;
            listTails[i] = -1;
            listCounts[i] = 0;
        }
        freeHead = 0;
        activeCount = 0;
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                prevLink[i] = -1;
                nextLink[i] = i + 1;
            } else if (i == 9) {
                prevLink[i] = i - 1;
                nextLink[i] = -1;
            } else {
                prevLink[i] = i - 1;
                nextLink[i] = i + 1;
            }
            slotInfo[i] = 0;
        }
    }

    // List 0 holds fighters, list 1 projectiles and effects
    public void runActors() {
        currentActor = listHeads[0];
        while (currentActor != -1) {
            // Slots marked for removal, by a result of 2 or by markActorsRemoved, are unlinked
            // here, a tick after the mark. next is saved first because removeActor rewrites the
            // links.
            if ((slotInfo[currentActor] & 0xff) == 0) {
                int result = runAction();
                // Fighters are clamped to the screen after every handler; projectiles are not.
                keepOnScreen(currentActor);
                // The threat bit lasts until the end of this fighter's turn. A bit set by a
                // fighter earlier in the list this tick, or by list 1 on the last tick, is seen
                // once.
                statusFlags[currentActor] &= ~0x40;
                x[currentActor] = xFixed[currentActor] >> 16;
                height[currentActor] = heightFixed[currentActor] >> 16;
                // A result of 2 marks the slot for removal on the next pass.
                slotInfo[currentActor] |= result;
                currentActor = nextLink[currentActor];
                continue;
            }
            int next = nextLink[currentActor];
            removeActor(currentActor);
            currentActor = next;
        }
        currentActor = listHeads[1];
        while (currentActor != -1) {
            if ((slotInfo[currentActor] & 0xff) == 0) {
                int result = 0;
                // Projectiles and effects use their own dispatch. Action 2, the help screen's idle
                // opponent, only stays alive and is neither drawn nor hittable.
                switch (actionId[currentActor]) {
                    case 1:
                        result = runEffect();
                        break;
                    case 2:
                        result = 0;
                        break;
                    case 47:
                        result = moveProjectile();
                        break;
                    case 48:
                        result = endProjectile();
                        break;
                    case 58:
                        result = moveHighProjectile();
                        break;
                    case 59:
                        result = endHighProjectile();
                        break;
                    default:
                        break;
                }
                x[currentActor] = xFixed[currentActor] >> 16;
                height[currentActor] = heightFixed[currentActor] >> 16;
                slotInfo[currentActor] |= result;
                currentActor = nextLink[currentActor];
                continue;
            }
            int next = nextLink[currentActor];
            removeActor(currentActor);
            currentActor = next;
        }
    }

    /**
     * Action numbers without a case do nothing, not even queueDraw, so such an actor is neither
     * drawn nor hit that tick.
     */
    public int runAction() {
        int result = 0;
        switch (actionId[currentActor]) {
            case 0:
                result = onStand();
                break;
            case 1:
                result = onWalk();
                break;
            case 2:
                result = onAttack();
                break;
            case 3:
                result = onAttack();
                break;
            case 4:
                result = onDodge();
                break;
            case 5:
                result = onJump();
                break;
            case 6:
                result = onLanding();
                break;
            case 7:
                result = onDash();
                break;
            case 8:
                result = onLeap();
                break;
            case 9:
                result = onAirAttack();
                break;
            case 10:
                result = onHitPause();
                break;
            case 11:
                result = onLyingDown();
                break;
            case 12:
                result = onGettingUp();
                break;
            case 13:
                result = onPushback();
                break;
            case 14:
                result = onAirborneHit();
                break;
            case 15:
                result = onSlide();
                break;
            case 16:
                result = onAirborneHit();
                break;
            case 17:
                result = onLaunched();
                break;
            case 18:
                result = onFloorBounce();
                break;
            case 19:
                result = onDropped();
                break;
            case 20:
                result = onThrown();
                break;
            case 21:
                result = onGuard();
                break;
            case 22:
                result = onAirborneHit();
                break;
            case 23:
                result = onBounceLand();
                break;
            case 24:
                result = onReboundJump();
                break;
            case 30:
                result = onSpecialRise();
                break;
            case 31:
                result = onComboPunch();
                break;
            case 32:
                result = onComboFinish();
                break;
            case 33:
                result = onComboKick();
                break;
            case 34:
                result = onRisingAttack();
                break;
            case 35:
                result = onRisingFall();
                break;
            case 36:
                result = onChargeHold();
                break;
            case 37:
                result = onChargeEnd();
                break;
            case 40:
                result = onFireProjectile();
                break;
            case 41:
                result = onRushAttack();
                break;
            case 51:
                result = onDiveStart();
                break;
            case 52:
                result = onFireProjectileHigh();
                break;
            case 53:
                result = onSpecialRecover();
                break;
            case 54:
                result = onDiveAttack();
                break;
            case 55:
                result = onDiveLand();
                break;
            case 56:
                result = onSpecialFinish();
                break;
            case 57:
                result = onSuperMove();
                break;
            default:
                break;
        }
        return result;
    }

    // Takes a slot from the free list and appends it to the given list; -1 when full
    public int spawnActor(int action, int list, int drawPriority, int sheet, int px, int py, int state) {
        // Refuses at 9 live actors, so one of the ten slots always stays free, and returns -1.
        if (9 <= activeCount) {
            return -1;
        }
        int slot = freeHead;
        int tail = listTails[list];
        // Appended at the tail, so list order is spawn order and older actors run first.
        listTails[list] = slot;
        freeHead = nextLink[freeHead];
        if (freeHead != -1) {
            prevLink[freeHead] = -1;
        }
        if (tail == -1) {
            listHeads[list] = slot;
            prevLink[slot] = -1;
            nextLink[slot] = -1;
        } else {
            nextLink[tail] = slot;
            prevLink[slot] = tail;
            nextLink[slot] = -1;
        }
        // Only the fields below are set. Velocity, facing, team and the other arrays keep the
        // slot's old values, so callers set what they need.
        actionId[slot] = action;
        slotInfo[slot] = 0;
        // The list index goes in from bit 8 for removeActor, and a low byte of 0 means alive.
        slotInfo[slot] += list << 8;
        listCounts[list]++;
        activeCount++;
        priority[slot] = drawPriority;
        charType[slot] = sheet;
        actorState[slot] = state;
        xFixed[slot] = px << 16;
        heightFixed[slot] = py << 16;
        x[slot] = px;
        height[slot] = py;
        // -1 makes the first updateFrame load the script from position 0.
        lastState[slot] = -1;
        statusFlags[slot] = 0;
        return slot;
    }

    // Unlinks a slot and returns it to the free list
    public void removeActor(int slot) {
        // The list index and the old free head are held in the shared scratch fields.
        frameValue = slotInfo[slot] >> 8;
        frameChar = freeHead;
        // The four cases: only member, head, tail, middle.
        if (prevLink[slot] == -1 && nextLink[slot] == -1) {
            listHeads[frameValue] = -1;
            listTails[frameValue] = -1;
        } else if (prevLink[slot] == -1) {
            listHeads[frameValue] = nextLink[slot];
            prevLink[listHeads[frameValue]] = -1;
        } else if (nextLink[slot] == -1) {
            listTails[frameValue] = prevLink[slot];
            nextLink[listTails[frameValue]] = -1;
        } else {
            nextLink[prevLink[slot]] = nextLink[slot];
            prevLink[nextLink[slot]] = prevLink[slot];
        }
        // The freed slot is pushed onto the front of the free list, so the next spawn reuses it
        // first.
        if (frameChar == -1) {
            freeHead = slot;
            prevLink[freeHead] = -1;
            nextLink[freeHead] = -1;
        } else {
            prevLink[frameChar] = slot;
            freeHead = slot;
            prevLink[freeHead] = -1;
            nextLink[freeHead] = frameChar;
        }
        listCounts[frameValue]--;
        activeCount--;
    }

    /**
     * Unlinks every actor at once, unlike markActorsRemoved, which leaves the unlinking to
     * runActors.
     */
    public void removeAllActors() {
        for (int i = 0; i < 2; i++) {
            while (listHeads[i] != -1) {
                removeActor(listHeads[i]);
            }
        }
    }

    /**
     * Marks every slot in both lists; runActors unlinks them on its next pass.
     */
    public void markActorsRemoved() {
        for (int i = 0; i < 2; i++) {
            for (int slot = listHeads[i]; slot != -1; slot = nextLink[slot]) {
                slotInfo[slot] |= 2;
            }
        }
    }

    /**
     * Integer.MIN_VALUE stays negative, since its negation overflows.
     */
    public int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * Rewrites record 1 using the constructor's four 7-bit bytes per value. Any failure is ignored
     * and the values in memory stay as they are.
     */
    public void writeSaveData() {
        byte[] buffer = new byte[88];
        try {
            RecordStore store = RecordStore.openRecordStore("kf", true);
            for (int i = 0; i < 21; i++) {
                int value = saveData[i];
                buffer[i * 4 + 0] = (byte) (value & 0x7f);
                int rest = value >> 7;
                buffer[i * 4 + 1] = (byte) (rest & 0x7f);
                rest >>= 7;
                buffer[i * 4 + 2] = (byte) (rest & 0x7f);
                buffer[i * 4 + 3] = (byte) (rest >> 7 & 0x7f);
            }
            store.setRecord(1, buffer, 0, 84);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the event thread. The key waits for the next tick in queuedKey and also counts as
     * held in lastKeyCode.
     */
    public void keyPressed(int keyCode) {
        this.queuedKey = keyCode;
        lastKeyCode = keyCode;
        if (keyCode == KEY_POUND) {
            poundHeld = true;
        }
    }

    /**
     * Any release clears the held key, even if another key is still down.
     */
    public void keyReleased(int keyCode) {
        lastKeyCode = 0;
        if (keyCode == KEY_POUND) {
            poundHeld = false;
        }
    }

    /**
     * The text sits in the lower right corner.
     */
    public void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(screenOffsetX, screenOffsetY, clipWidth, clipHeight);
        g.setColor(0xffffff);
        g.drawString("\u8bfb\u53d6\u4e2d\u2026", screenOffsetX + clipWidth, screenOffsetY + clipHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * White fill of the play area, used by the splash states.
     */
    public void clearScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(screenOffsetX, screenOffsetY, clipWidth, clipHeight);
    }

    /**
     * Drops every image and asks for garbage collection before new images load. Drawing code skips
     * null images.
     */
    public void clearImages() {
        for (int i = 0; i < 21; i++) {
            images[i] = null;
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Frees one image slot and asks for garbage collection.
     */
    public void releaseImage(int index) {
        images[index] = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Loads what the current screenState draws. Images already loaded are kept.
     */
    public void loadImagesForState() {
        switch (screenState) {
            case 2:
            case 4:
                loadImage(17);
                break;
            case 6:
                loadImage(13);
                break;
            case 10:
            case 11:
            case 19:
            case 20:
                loadImage(7);
                loadImage(8);
                loadImage(9);
                loadImage(14);
                loadImage(15);
                loadImage(16);
                break;
            case 15:
                loadImage(4);
                loadImage(playerChar);
                loadImage(enemyChar);
                loadImage(7 + playerChar);
                loadImage(7 + enemyChar);
                loadImage(3);
                break;
            case 16:
                loadImage(4);
                loadImage(playerChar);
                loadImage(enemyChar);
                loadImage(7 + playerChar);
                loadImage(7 + enemyChar);
                loadImage(3);
                loadImage(6);
                break;
            case 17:
                loadImage(5);
                break;
            case 25:
                loadImage(14);
                loadImage(15);
                loadImage(16);
                break;
            case 27:
                loadImage(7 + playerChar);
                loadImage(7 + enemyChar);
                break;
            default:
                break;
        }
    }

    // Icons 7-9 come with a second icon at +3, fighter sheets 0-2 with a mirrored sheet at +18
    public void loadImage(int index) {
        // File names are the index, as in /4.png. A failed load leaves the slot null.
        try {
            if (index >= 7 && index <= 9) {
                if (images[index] == null) {
                    images[index] = Image.createImage("/" + index + ".png");
                    images[index + 3] = Image.createImage("/" + (index + 3) + ".png");
                }
            } else if (index >= 0 && index <= 2) {
                if (images[index] == null) {
                    images[index] = Image.createImage("/" + index + ".png");
                    images[index + 18] = Image.createImage("/" + (index + 18) + ".png");
                }
            } else if (images[index] == null) {
                images[index] = Image.createImage("/" + index + ".png");
            }
        } catch (IOException e) {}
    }

    /**
     * The clip is set to the rectangle itself. Each helper leaves its own clip behind and none
     * restores it.
     */
    public void fillRectClip(Graphics g, int px, int py, int w, int h, int color) {
        g.setClip(px, py, w, h);
        g.setColor(color);
        g.fillRect(px, py, w, h);
    }

    public void drawRectOutline(Graphics g, int px, int py, int w, int h, int color) {
        g.setClip(px, py, w, h);
        g.setColor(color);
        // drawRect covers w and h pixels when given w - 1 and h - 1.
        g.drawRect(px, py, w - 1, h - 1);
    }

    public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        int startX = x1 + screenOffsetX;
        int startY = y1 + screenOffsetY;
        int endX = x2 + screenOffsetX;
        int endY = y2 + screenOffsetY;
        // The clip is the bounding box plus one pixel each way, so both end points are drawn.
        g.setClip(Math.min(startX, endX), Math.min(startY, endY), Math.abs(endX - startX) + 1, Math.abs(endY - startY) + 1);
        g.setColor(color);
        g.drawLine(startX, startY, endX, endY);
    }

    /**
     * The clip is a 16-pixel band below py across the full width.
     */
    public void drawText(Graphics g, String text, int px, int py, int anchor) {
        g.setClip(screenOffsetX, py, clipWidth, 16);
        g.drawString(text, px, py, anchor);
    }

    /**
     * A black copy one pixel down and right sits under the coloured text, and the 17-pixel band
     * covers the shadow.
     */
    public void drawShadowText(Graphics g, String text, int px, int py, int anchor, int color) {
        g.setColor(0);
        g.setClip(screenOffsetX, py, clipWidth, 17);
        g.drawString(text, px + 1, py + 1, anchor);
        g.setColor(color);
        g.drawString(text, px, py, anchor);
    }

    // Draws red when the item is selected
    public void drawOption(Graphics g, String text, int px, int py, int anchor, int index) {
        if (menuIndex == index) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0xffffff);
        }
        g.setClip(screenOffsetX, py, clipWidth, 16);
        g.drawString(text, px, py, anchor);
    }

    /**
     * Draws a black shadow, then the text in color when menuIndex equals index and in white
     * otherwise.
     */
    public void drawMenuItem(Graphics g, String text, int px, int py, int anchor, int index, int color) {
        g.setColor(0);
        g.setClip(screenOffsetX, py, clipWidth, 17);
        g.drawString(text, px + 1, py + 1, anchor);
        if (menuIndex == index) {
            g.setColor(color);
        } else {
            g.setColor(0xffffff);
        }
        g.drawString(text, px, py, anchor);
    }

    /**
     * Draws a w by h part of the image at (srcX, srcY), clipped to the left and right edges.
     */
    public void drawImageClip(Graphics g, Image image, int px, int py, int srcX, int srcY, int w, int h) {
        if (image == null) {
            System.out.println("Error:ImageDraw");
            return;
        }
        // Example: px -5 with w 20 draws 15 px, starting 5 px into the source.
        if (px < 0) {
            w += px;
            srcX -= px;
            px = 0;
        }
        if (px + w > clipWidth) {
            w = clipWidth - px;
        }
        g.setClip(px, py, w, h);
        g.drawImage(image, px - srcX, py - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one sprite part: looks up the frame on its sheet, places it by its anchor, mirrors for
     * a non-zero mirrored, and clips to the play area.
     */
    public void drawFighterFrame(Graphics g, int px, int py, int sheet, int frame, int mirrored) {
        if (frame == -1) {
            return;
        }
        if (images[sheet] == null) {
            System.out.println("Error:ImageDrawTK" + sheet);
            return;
        }
        int srcX;
        int srcY;
        int w;
        int h;
        int anchorX;
        int anchorY;
        if (sheet == 0) {
            srcX = fighterFrames0[frame][0];
            srcY = fighterFrames0[frame][1];
            w = fighterFrames0[frame][2];
            h = fighterFrames0[frame][3];
            anchorX = fighterFrames0[frame][4];
            // Every anchor is lowered by 2, which draws sprites 2 px further down.
            anchorY = fighterFrames0[frame][5] - 2;
        } else if (sheet == 1) {
            srcX = fighterFrames1[frame][0];
            srcY = fighterFrames1[frame][1];
            w = fighterFrames1[frame][2];
            h = fighterFrames1[frame][3];
            anchorX = fighterFrames1[frame][4];
            anchorY = fighterFrames1[frame][5] - 2;
        } else if (sheet == 2) {
            srcX = fighterFrames2[frame][0];
            srcY = fighterFrames2[frame][1];
            w = fighterFrames2[frame][2];
            h = fighterFrames2[frame][3];
            anchorX = fighterFrames2[frame][4];
            anchorY = fighterFrames2[frame][5] - 2;
        } else {
            srcX = effectFrames[frame][0];
            srcY = effectFrames[frame][1];
            w = effectFrames[frame][2];
            h = effectFrames[frame][3];
            anchorX = effectFrames[frame][4];
            anchorY = effectFrames[frame][5] - 2;
        }
        // Mirrored frames come from the flipped sheet at sheet + 18, where the source x flips
        // across the sheet width. Example: frame 0 of sheet 0 has anchor 16 of 24, which becomes
        // 8.
        if (mirrored != 0) {
            anchorX = w - anchorX;
            srcX = images[sheet].getWidth() - srcX - w;
        }
        // Example: frame 0 of sheet 0 at (50, 100) facing 0 has its top left at (34, 70).
        int left = px - anchorX;
        if (left < 0) {
            w += left;
            srcX -= left;
            left = 0;
        } else if (left + w > clipWidth) {
            w = clipWidth - left;
        }
        int top = py - anchorY;
        if (top < 0) {
            h += top;
            srcY -= top;
            top = 0;
        } else if (top + h > clipHeight) {
            h = clipHeight - top;
        }
        g.setClip(left, top, w, h);
        // Only fighter sheets have flipped copies; effects draw from sheet 3 itself.
        if (mirrored != 0 && sheet < 3) {
            sheet += 18;
        }
        g.drawImage(images[sheet], left - srcX, top - srcY, 0);
    }

    /**
     * Plain lookup into animTable by sheet, state and position.
     */
    public int animData(int sheet, int state, int pos) {
        return animTable[sheet][state][pos];
    }

    /**
     * Frees the images, then asks the MIDlet to destroy itself and end the application.
     */
    public void exitGame() {
        clearImages();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
        System.gc();
    }
}
