package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import app.MainMidlet;

/**
 * Draws the emulated LCD one line at a time into frameBuffer, and draws the splash, loading and
 * menu screens around it.
 */
public class GameView extends GameCanvas implements Runnable {
    private Image logoImage;

    private Image leftIcon;

    private Image overlayImage;

    private static int screenOffsetX; // 画面的x偏移

    // 0--确认退出,1--取消退出，其余按十六进制位定义如下
    // 第二位：1--存档,2--读档,3--键盘说明,4--关于
    // 第三位：存档列表的定位
    // 第四位：读档列表的定位
    private int currentPage;

    private String[] labels; // 存档的标签

    private static String gameTitle; // 这个表示游戏标题

    /**
     * Indexed directly by Game Boy address (0xff40, 0xfe00, 0x8000 and so on), so it needs at
     * least 0x10000 bytes.
     */
    private static byte[] memory; // 这个是用来缓存整个ROM的

    private static boolean paused;

    private MainMidlet midlet;

    private static int dataLength; // 加载进度条的总长度

    private long startTime;

    private long elapsedMillis;

    // --------------------
    // for palette handling
    private static int[] bgPalette; // current background palette

    private static int[][] colorTable; // the two palettes used for sprites

    private static int[] basePalette; // conversion table

    // -----------------------
    // for line by line buffer
    private static int[] rowTable; // decoded pixels of all 384 tiles

    private static int[] frameBuffer; // the ramscreenbuffer, what else ...

    private static int[] tileStripA; // one decoded row of background tiles

    private static int[] heightTable; // one decoded row of window tiles

    /**
     * Tile rows last decoded for the background and the window, and the last BGP value seen.
     */
    private static int cachedColumnA, cachedColumnB, cachedPalette;

    private static boolean[] dirtyTiles; // for switching on/off the conversion of
    // gb-tiles

    private static byte[] keyBuffer; // 每个图素解码时所用的调色板

    private static boolean initialized;

    static private final int SCREENOFFSETY = 20;

    static private final int LCDWIDTH = 160;

    static private final int LCDHEIGHT = 144;

    // 绘制第x条扫描线：背景、窗口和精灵
    static private void renderScreenColumn(int x) {
        // 获得LCDC寄存器内容，用于确定显示的内容
        int lcdc = memory[0xff40] & 0xff;
        // Bit 7 of LCDC (0xff40) switches the display on. Any value below 0x80 means it is off, so
        // the row in frameBuffer keeps whatever it held before.
        if (lcdc < 0x80) {
            return;
        }

        // 当LCDC的指定位为1时，这个时候才有必要去绘制
        if ((lcdc & 1) > 0) {
            // allow scrolling in the window
            // 获得背景的x偏移
            int offsetx = memory[0xFF43] & 0xff;
            // 得到实际的y 变量
            int bgy = (memory[0xFF42] & 0xff) + x;
            // The background map is 256 pixels high, so the row index wraps.
            if (bgy >= 256) {
                bgy = bgy - 256;
            }
            // Tiles are decoded only when the tile row changes, so 8 consecutive lines share one
            // strip.
            int smallbgy = bgy >>> 3;
            // 需要绘制
            if (smallbgy != cachedColumnA) {
                // 找到背景信息所在的地图信息区
                int baseaddr = ((lcdc & 0x08) == 0) ? 0x9800 : 0x9c00;
                // change between unsigned tileids and signed
                cachedColumnA = smallbgy;
                // With LCDC bit 4 clear, tile ids 0-127 are signed and map to 256-383. For
                // example, id 5 becomes 261, at 0x8000 + 261*16 = 0x9050. Ids 128-255 land at
                // 0x8800-0x8FF0 in both modes.
                boolean flip = (lcdc & 0x10) == 0;
                int yindex = smallbgy << 5;
                int addr = yindex + (offsetx >>> 3);
                // End of this 32-tile map row. Reaching it wraps addr back to the row start. For
                // example, SCX = 248 starts at tile 31, and the second tile is tile 0.
                int integerynew = yindex + 32;
                // 这个地方将背景的图象信息解码放到数组tileStripA里面
                for (int i = 0; i < 21; i++) {
                    int tileno = memory[baseaddr + addr++] & 0xff;
                    if (flip && tileno < 128) {
                        tileno += 256;
                    }

                    decodeTile(tileno);
                    // rowTable holds 64 pixels per tile, so the tile starts at tileNo*64.
                    int offset = tileno << 6;
                    int off = i << 3;
                    for (int k = 0; k < 8; k++) {
                        System.arraycopy(rowTable, offset + (k << 3), tileStripA,
                                off, 8);
                        // Strip rows are 168 pixels wide: 21 tiles, enough for 160 pixels plus up
                        // to 7 pixels of fine scroll.
                        off += 168;
                    }

                    if (addr == integerynew)
                        addr -= 32;
                }

            }
            // The fine scroll (SCX & 7) picks the first strip pixel. (bgy & 7) picks one of the
            // strip's 8 rows.
            System.arraycopy(tileStripA, (offsetx & 0x07) + ((bgy & 0x07) * 168),
                    frameBuffer, x * LCDWIDTH, LCDWIDTH);

        }

        // check for window colors, only read the window if enabled()
        // 当LCDC的第5位为1时，绘制窗体
        if ((lcdc & 0x20) > 0) {
            // 窗体的x值需要减去7
            int offsetx = (memory[0xff4b] & 0xff) - 7; // offsetxwindow 0hex
            // based it's -7
            // 窗体内的行等于当前行减去窗体的y值
            int bgy = x - (memory[0xFF4A] & 0xff);
            // 当前行已经进入窗体
            if (bgy >= 0) {
                // 表示窗体所处的X范围开始于屏幕的x值范围
                if (offsetx < LCDWIDTH) {
                    // The window keeps its own row cache, cachedColumnB.
                    int smallbgy = bgy >>> 3;
                    if (smallbgy != cachedColumnB) {
                        // 找到对应的背景的图素索引
                        int baseaddr = ((lcdc & 0x40) == 0) ? 0x9800 : 0x9c00;
                        // change between unsigned tileids and signed
                        cachedColumnB = smallbgy;
                        boolean flip = (lcdc & 0x10) == 0;
                        int yindex = smallbgy << 5;
                        int addr = yindex;
                        int integerynew = yindex + 32;
                        // 将窗体的图象信息解码放到数组heightTable里面
                        for (int i = 0; i < 21; i++) {
                            int tileno = memory[baseaddr + addr++] & 0xff;
                            if (flip && tileno < 128) {
                                tileno += 256;

                            }
                            decodeTile(tileno);
                            int offset = tileno << 6;
                            int off = i << 3;
                            for (int k = 0; k < 8; k++) {
                                System.arraycopy(rowTable, offset + (k << 3),
                                        heightTable, off, 8);
                                off += 168;
                            }

                            if (addr == integerynew)
                                addr -= 32;
                        }
                    }
                    // A WX below 7 gives a negative offsetx. The first -offsetx strip pixels are
                    // then skipped and a full 160 pixels copied.
                    if (offsetx < 0) {
                        System.arraycopy(heightTable, ((bgy & 0x07) * 168) - offsetx,
                                frameBuffer, x * LCDWIDTH, LCDWIDTH);
                    } else {
                        // Otherwise the window starts offsetx pixels in and fills the rest of the
                        // line, 160 - offsetx pixels.
                        System.arraycopy(heightTable, ((bgy & 0x07) * 168), frameBuffer,
                                x * LCDWIDTH + offsetx, LCDWIDTH - offsetx);
                    }
                }
            }
        }

        // now draw the sprites
        // 如果LCDC的第1位为1，才有需要绘制精灵
        if ((lcdc & 0x02) > 0) {
            // go through the spriteram, there are always 40 sprites

            // 循环绘制40个精灵
            for (int j = 0; j < 40; j++) {
                // OAM at 0xfe00 holds 40 entries of 4 bytes: y, x, tile, attributes.
                int pos = 0xfe00 + (4 * j);
                // The stored y is 16 higher than the screen row. The range check covers 16 rows so
                // that 8x16 sprites are found; drawTileCell rejects rows that do not match.
                int x1 = (memory[pos]) & 0xff; // 精灵的y坐标
                // only paint the sprite if it covers the current line
                if ((x1 < x) || (x1 >= x + 16)) {
                    continue;
                }
                int y1 = (memory[pos + 1]) & 0xff; // 精灵的x坐标
                // The stored x is 8 higher than the screen column. 0 and 168 or more (160 + 8) are
                // entirely off screen.
                if ((y1 <= 0) || (y1 >= LCDHEIGHT + 24)) {
                    continue;
                }

                boolean flipX = ((memory[pos + 3] & 0x40) > 0);
                int tileNo = (memory[pos + 2]) & 0xff;

                // 8x16的精灵由两个图素组成
                if ((lcdc & 0x04) > 0) {
                    // In 8x16 mode, attribute bit 0x40 swaps the halves, putting the odd tile in
                    // the upper 8 rows.
                    if (flipX) {
                        drawTileCell(tileNo | 0x01, y1, x1, memory[pos + 3]);
                        drawTileCell(tileNo & 0xfe, y1, x1 + 8, memory[pos + 3]);
                    } else {
                        drawTileCell(tileNo | 0x01, y1, x1 + 8, memory[pos + 3]);
                        drawTileCell(tileNo & 0xff, y1, x1, memory[pos + 3]);
                    }

                } else {
                    drawTileCell(tileNo, y1, x1, memory[pos + 3]);
                }
            } // for

        } // if (lcdc & 0x02)(sprites on)
    }

    // 绘制精灵的一个图素落在当前扫描行上的像素，ofx偏移8，ofy偏移16
    static private void drawTileCell(int tileNo, int ofx, int ofy, int flag) {

        // Attribute bit 4 picks colorTable[0] or colorTable[1].
        char colorPalette = (char) ((flag >>> 4) & 0x01);
        boolean flipX = ((flag & 0x20) > 0);
        boolean flipY = ((flag & 0x40) > 0);
        boolean priority = flag < 0;

        // Each tile is 16 bytes from 0x8000, two bytes per pixel row. pos starts at row 0 and
        // moves 2 bytes for each row that does not land on LY.
        int pos = 0x8000 + (tileNo << 4);
        // Undo the OAM offsets (+16 rows, +8 columns) to get screen coordinates.
        ofy -= 16;
        ofx -= 8;
        for (int y1 = 0; y1 < 8; y1++) {
            int tempY = ofy + (flipY ? (7 - y1) : y1);
            // Only the single tile row that maps onto LY (0xff44) is drawn. With vertical flip
            // (0x40), tile row 0 lands at ofy + 7.
            if (tempY == (memory[0xff44] & 0xff)) {
                int temp3 = memory[pos];
                int temp4 = memory[pos + 1];
                int base = tempY * LCDWIDTH;
                // Bits are read LSB first, which is the rightmost pixel, so x1 counts down from 7.
                // With no flip, tempX = ofx + 7 is drawn first.
                for (int x1 = 7; x1 >= 0; x1--) {
                    int tempX = ofx + (flipX ? (7 - x1) : x1);
                    // Off-screen pixels still shift both planes, so the next pixel stays in step
                    // with its bit.
                    if ((tempX < 0) || (tempX >= LCDWIDTH)) {
                        temp3 >>>= 1;
                        temp4 >>>= 1;
                        continue;
                    }
                    // Priority sprites (attribute bit 7, negative as a byte) only cover pixels
                    // still showing background colour 0.
                    if (!priority || (frameBuffer[base + tempX] == bgPalette[0])) {
                        // Colour index 0 is transparent, so a pixel is written only if one of its
                        // two plane bits is set.
                        if (((temp3 & 0x01) == 1) || ((temp4 & 0x01) == 1)) {
                            frameBuffer[base + tempX] = colorTable[colorPalette][(temp3 & 1)
                                    + ((temp4 & 1) << 1)];
                        }

                    }

                    temp3 >>>= 1;
                    temp4 >>>= 1;
                }
                // At most one tile row can match LY, so there is nothing left to scan.
                return;
            } else {
                pos += 2;
            }
        }
    }

    // decode the current tile no
    static private void decodeTile(int tileNo) {
        int temp1 = 0, temp2 = 0;
        // 背景调色板寄存器变化时，重新生成背景调色板
        if (cachedPalette != memory[0xff47]) {
            // BGP holds 2 bits per colour index, index 0 in the low bits. For example, 0xE4 maps
            // indices 0-3 to shades 0-3: white, 0xAAAAAA, 0x555555, black.
            cachedPalette = temp1 = memory[0xff47];
            for (int i = 0; i < 4; i++) {
                bgPalette[i] = basePalette[temp1 & 0x03];
                temp1 >>>= 2;
            }
        }
        // 图素是用别的调色板解码的，需要重新解码
        if (keyBuffer[tileNo] != cachedPalette) {
            // Each tile remembers the BGP byte it was decoded with. A different byte forces a
            // redecode.
            keyBuffer[tileNo] = memory[0xff47];
            dirtyTiles[tileNo] = true;
        }

        if (dirtyTiles[tileNo]) {
            // 得到某个图素的起始位置
            int pos = 0x8000 + (tileNo << 4);

            // Decoded tile pixels go to rowTable, 64 ints per tile: 8 rows of 8.
            int offset1 = tileNo << 6;
            // 绘制某个图素的8行8列数据
            for (int i = 0; i < 64; i++) {
                // only fetch new data every 8 pixels, one line is two bytes
                if ((i & 0x07) == 0) {
                    // Row bytes are low plane then high plane, and the leftmost pixel is bit 7 of
                    // each. The colour index is low bit + 2 * high bit.
                    temp1 = memory[pos];
                    temp2 = memory[pos + 1];
                    pos += 2;
                }

                // 计算当前像素的颜色
                rowTable[offset1 + i] = bgPalette[((temp1 & 0x80) >>> 7) + ((temp2 & 0x80) >>> 6)];
                // temp1 and temp2 are ints, so after the shift bit 7 holds the next pixel. Higher
                // bits are ignored.
                temp1 <<= 1; // next pixel
                temp2 <<= 1;
            }
            dirtyTiles[tileNo] = false;
        }

    }

    /**
     * Drops the buffer references. allocateBuffers must run again before anything is rendered.
     */
    private void releaseBuffers() {
        frameBuffer = null;
        rowTable = null;
        tileStripA = null;
        heightTable = null;
        bgPalette = null;
        dirtyTiles = null;
        keyBuffer = null;
        basePalette = null;
        colorTable = null;
    }

    // ------------------------------------------------------------------------
    // allocates memory
    // ------------------------------------------------------------------------
    private void allocateBuffers() {
        bgPalette = new int[4];

        // 精灵的两个调色板
        colorTable = new int[2][4];

        basePalette = new int[4];

        for (int i = 0; i < 4; i++) {
            // Shades from light to dark: i=0 gives 0xFFFFFF, 1 gives 0xAAAAAA, 2 gives 0x555555, 3
            // gives 0x000000.
            basePalette[i] = 0x010101 * (0x55 * (3 - i));
        }

        // ----------------
        // tiles for memory
        // 384个图素,(160 = 8 * 20 , 168 = 8 * 21)
        rowTable = new int[384 * 8 * 8];

        // One RGB int per LCD pixel, row-major: index = row*160 + column.
        frameBuffer = new int[LCDWIDTH * LCDHEIGHT];

        // 8 pixel rows of 21 decoded tiles each (168 = 8*21).
        tileStripA = new int[168 * 8];
        heightTable = new int[168 * 8];

        // Per-tile flag and BGP byte. allocateBuffers must run before any decodeTile call.
        dirtyTiles = new boolean[384];
        keyBuffer = new byte[384];
        for (int i = 0; i < 384; i++) {
            dirtyTiles[i] = false;
            keyBuffer[i] = 0;
        }

    }

    // 绘制标题
    private void drawTitleScreen() {
        // The title is read from 308-323 and stops at the first zero byte, so at most 16
        // characters.
        gameTitle = "";

        // 从308开始，那么标题的最大长度只能为16了
        for (int i = 308; i <= 308 + 15 && memory[i] != 0; i++) {
            gameTitle += (char) memory[i];
        }
        Graphics g = getGraphics();
        int color;

        g.setColor(0x323232);
        g.fillRect(0, 0, 176, 220);

        g.setColor(0xffffff);
        g.drawString(gameTitle, 10, 2, Graphics.LEFT | Graphics.TOP);

        int flag = 175;
        int headHeight = 45;
        g.setColor(0x666666);
        for (int i = 0; i < headHeight; i++) {
            g.drawLine(0, flag + i, 176, flag + i);
            // Each line of the 45-line band is 0x020202 darker than the previous one.
            color = 0x666666 - (i * 0x20202);
            g.setColor(color);
        }
        g.drawImage(leftIcon, 10, 180, Graphics.LEFT | Graphics.TOP);
        g.drawImage(overlayImage, 121, 180, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x7f7f7f);
        g.drawString("www.gbgames.example", (176 - g.getFont().stringWidth("www.gbgames.example")) / 2, 195, Graphics.LEFT | Graphics.TOP);

        flushGraphics();
        // From here on, drawing through this Graphics is limited to the emulated LCD area.
        g.setClip(screenOffsetX, SCREENOFFSETY + 1, LCDWIDTH, LCDHEIGHT);
        flushGraphics();
    }

    // 绘制启动画面
    private void drawSplashScreen() {
        Graphics g = getGraphics();

        try {
            logoImage = Image.createImage("/b");
            leftIcon = Image.createImage("/c");
            overlayImage = Image.createImage("/d");
        } catch (IOException ignore) {
        }

        int needH = 110;

        // 填充背景色
        g.setColor(0x323232);
        g.fillRect(0, 0, 176, 220);

        g.setColor(0xffffff);
        g.fillRoundRect(10, 5, 156, 210, 20, 20);

        g.setColor(0xcccccc);

        // 绘制大矩形
        g.fillRect(20, 15, 136, needH + 10);

        // 方向键
        g.drawArc(20, needH + 30, 50, 50, 0, 360);
        g.fillRect(24, needH + 48, 43, 14);
        g.fillRect(38, needH + 34, 14, 43);
        // A、B键
        g.fillArc(131, needH + 45, 20, 20, 0, 360);
        g.fillArc(106, needH + 45, 20, 20, 0, 360);
        // 选择、开始键
        g.fillArc(77, 190, 10, 10, 0, 360);
        g.fillArc(97, 190, 10, 10, 0, 360);

        g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, 28,
                Graphics.LEFT | Graphics.TOP);
        flushGraphics();
    }

    // 绘制加载启动界面后的加载进度条
    private void drawLoadingBar(int step) {
        Graphics g = getGraphics();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        int y = 110;
        g.drawString("正在加载游戏...", 22, y - 18, Graphics.LEFT | Graphics.TOP);
        g.drawRect(25, y, 126, 15);
        if (step > 0) {
            for (int i = 0; i < 5; i++) {
                // Five 2-pixel stripes: black in the middle (i=2), 0x666666 next to it, 0xCCCCCC
                // at the edges.
                g.setColor(0x666666 * Math.abs(i - 2));
                // The bar width grows with step/dataLength, up to 121 pixels when step equals
                // dataLength. dataLength must be nonzero here.
                g.fillRect(27, y + 3 + (2 * i), step * 121 / dataLength, 2);
            }
        }
        flushGraphics();
    }

    // 回调处理键盘事件
    public void keyPressed(int keyCode) {
        // Keys are ignored until initialized is set.
        if (!initialized)
            return;
        if (paused) {
            switch (keyCode) {
                // While paused is set, key -7 opens the exit prompt with "否" (page 1) preselected.
                case -7: {
                    resume();
                    currentPage = 1;
                    Graphics g = getGraphics();
                    drawIntroPanel(g);
                    drawExitConfirm(g);
                    flushGraphics();
                    break;
                }
                case -6: {
                    resume();
                    currentPage = 0x10;
                    // Blank labels make drawSaveSlots read each label again with loadSlot(i,
                    // true).
                    labels[0] = "";
                    labels[1] = "";
                    labels[2] = "";
                    Graphics g = getGraphics();
                    drawIntroPanel(g);
                    drawMenuTabs(g);
                    flushGraphics();

                    elapsedMillis = System.currentTimeMillis() - startTime;
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case -7:
                case -6:
                    pause();
                    break;
                case -5: {
                    // currentPage 0 and 1 are the exit prompt's "是" and "否". Every menu page has a
                    // tab nibble of at least 0x10.
                    if (currentPage == 0) {
                        // 退出程序
                        midlet.notifyDestroyed();
                        break;
                    } else if (currentPage == 1) {
                        // 取消退出
                        pause();
                        break;
                    }
                    Graphics g = getGraphics();
                    int currentTab = (currentPage & 0xf0) >>> 4;
                    if (currentTab == 1) {
                        // 存档
                        int slot = (currentPage & 0xf00) >>> 8;
                        // Slot nibbles are 1-based, and 0 means no slot is highlighted yet. For
                        // example, 0x210 is the save tab with the second slot highlighted.
                        if (slot == 0) {
                            // 还没有选择存档位置
                            currentPage |= 0x100;
                            drawSaveSlots(g, 0);
                        } else {
                            // 保存游戏，并更新该存档的标签
                            labels[slot - 1] = saveSlot(slot - 1);
                            drawSaveSlots(g, slot - 1);
                        }
                    } else if (currentTab == 2) {
                        // 读档
                        int slot = (currentPage & 0xf000) >>> 12;
                        if (slot != 0) {
                            // 恢复游戏
                            loadSlot(slot - 1, false);
                            // The loaded game resumes through pause(). The break skips
                            // flushGraphics.
                            pause();
                            break;
                        } else {
                            // 定位存档
                            currentPage |= 0x1000;
                            drawSaveSlots(g, 0);
                        }
                    } else if (currentTab == 3) {
                        // 键盘
                        drawKeypadHelp(g);
                    } else if (currentTab == 4) {
                        // 关于
                        drawAboutPanel(g);
                    }

                    flushGraphics();
                    break;
                }

                case -4:
                    if (currentPage == 0) {
                        // 移到“否”
                        Graphics g = getGraphics();
                        currentPage = 1;
                        drawExitConfirm(g);
                        flushGraphics();
                    } else if ((currentPage & 0xf0) < (4 << 4)) {
                        // 移到下一个标签
                        Graphics g = getGraphics();
                        // Changing tabs clears both slot nibbles. Right stops at tab 4, left at
                        // tab 1.
                        currentPage = (currentPage & 0xff);
                        currentPage += 0x10;
                        drawIntroPanel(g);
                        drawMenuTabs(g);
                        flushGraphics();
                    }
                    break;
                case -3:
                    if (currentPage == 1) {
                        // 移到“是”
                        Graphics g = getGraphics();
                        currentPage = 0;
                        drawExitConfirm(g);
                        flushGraphics();
                    } else if ((currentPage & 0xf0) > 0x10) {
                        // 移到上一个标签
                        Graphics g = getGraphics();
                        currentPage = (currentPage & 0xff);
                        currentPage -= 0x10;
                        drawIntroPanel(g);
                        drawMenuTabs(g);
                        flushGraphics();
                    }

                    break;
                case -1: {
                    // The save nibble is checked first. The load nibble is only used when no save
                    // slot is past the first.
                    int currentTab = (currentPage & 0xf00) >>> 8;
                    if (currentTab > 1) {
                        // 存档区域按上
                        Graphics g = getGraphics();
                        // Highlight the new 0-based index before the nibble moves. For example,
                        // nibble 3 highlights index 1 and becomes 2.
                        drawSaveSlots(g, currentTab - 2);
                        currentPage -= 0x100;
                        flushGraphics();
                        break;
                    }
                    currentTab = (currentPage & 0xf000) >>> 12;
                    if (currentTab > 1) {
                        // 读档区域按上
                        Graphics g = getGraphics();
                        drawSaveSlots(g, currentTab - 2);
                        currentPage -= 0x1000;
                        flushGraphics();
                    }
                    break;
                }
                case -2: {
                    int currentTab = (currentPage & 0xf00) >>> 8;
                    if (currentTab > 0 && currentTab < 3) {
                        // 存档区域按下
                        Graphics g = getGraphics();
                        // Down is allowed from nibbles 1 and 2 only, so the highlight stays within
                        // the three slots.
                        drawSaveSlots(g, currentTab);
                        currentPage += 0x100;
                        flushGraphics();
                        break;
                    }
                    currentTab = (currentPage & 0xf000) >>> 12;
                    if (currentTab > 0 && currentTab < 3) {
                        // 读档区域按下
                        Graphics g = getGraphics();
                        drawSaveSlots(g, currentTab);
                        currentPage += 0x1000;
                        flushGraphics();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 绘制暂停的界面
    private void drawIntroPanel(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(screenOffsetX, SCREENOFFSETY, LCDWIDTH, LCDHEIGHT);

        g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, 40,
                Graphics.LEFT | Graphics.TOP);

        g.setColor(0x7f7f7f);
        g.drawString("by gbcoder", 80 + screenOffsetX, 90, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x999999);
        g.drawString("请用方向和确定键操作", screenOffsetX, 118, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x000000);
        // An 18-pixel black bar at the bottom of the LCD area, where the tabs or the exit prompt
        // are drawn.
        g.fillRect(screenOffsetX, SCREENOFFSETY + LCDHEIGHT - 18, LCDWIDTH, 18);

    }

    private void drawMenuTabs(Graphics g) {

        int currentTab = (currentPage & 0xf0) >>> 4;
        if (currentTab == 1) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x7f7f7f);
        }
        g.drawString("存档", screenOffsetX + 5, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);

        if (currentTab == 2) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x7f7f7f);
        }
        g.drawString("读档", screenOffsetX + 40, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);

        if (currentTab == 3) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("键盘", screenOffsetX + 75, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);

        if (currentTab == 4) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("关于", screenOffsetX + 110, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);

    }

    private void drawExitConfirm(Graphics g) {
        if (currentPage == 0) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("是", screenOffsetX + 5, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);

        g.setColor(0x7f7f7f);
        g.drawString("退出游戏？", screenOffsetX + 40, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);

        if (currentPage == 1) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x7f7f7f);
        }

        g.drawString("否", screenOffsetX + 132, SCREENOFFSETY + LCDHEIGHT - 18,
                Graphics.LEFT | Graphics.TOP);
    }

    private void drawAboutPanel(Graphics g) {
        int bx = 0, by = 20, w = 160, h, smw = 5;

        h = LCDHEIGHT - 18;
        g.setColor(0xffffff);
        g.fillRect(bx + screenOffsetX, by, w, h);

        g.setColor(0x000000);
        g.drawString("MGB", bx + screenOffsetX + smw, by, Graphics.LEFT | Graphics.TOP);
        g.drawString("版本：1.0.0.1", bx + screenOffsetX + smw, by + 20, Graphics.LEFT
                | Graphics.TOP);
        g.drawString("作者：王小明", bx + screenOffsetX + smw, by + 40, Graphics.LEFT
                | Graphics.TOP);
        g.drawString("示例工作室荣誉出品", bx + screenOffsetX + smw, by + 60, Graphics.LEFT
                | Graphics.TOP);
        g.drawString("MGB 让你在JAVA手机上", bx + screenOffsetX + smw, by + 80, Graphics.LEFT
                | Graphics.TOP);
        g.drawString("享受专业级的GB游戏！", bx + screenOffsetX + smw, by + 100, Graphics.LEFT
                | Graphics.TOP);

    }

    private void drawKeypadHelp(Graphics g) {
        int bx = 0, by = 20, w = 160, h;

        int kx = 35, ky = 22;

        h = LCDHEIGHT - 18;
        g.setColor(0xffffff);
        g.fillRect(bx + screenOffsetX, by, w, h);

        g.setColor(0x7f7f7f);
        // A 3x4 grid of 30x20 cells, laid out like a phone keypad.
        for (int i = 0; i < 12; i++) {
            g.drawRect(bx + kx + (i % 3) * 30 + screenOffsetX, by + ky + (i / 3) * 20, 30, 20);
        }

        g.setColor(0x000000);
        for (int i = 1; i < 10; i++) {
            g.drawString("" + i, bx + kx + 10 + ((i - 1) % 3) * 30 + screenOffsetX,
                    by + ky + ((i - 1) / 3) * 20, Graphics.LEFT | Graphics.TOP);
        }

        g.drawString("*", bx + kx + 10 + screenOffsetX, ky + 80, Graphics.LEFT | Graphics.TOP);
        g.drawString("#", bx + kx + 70 + screenOffsetX, ky + 80, Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 23, bx + kx + 30 + 15 + screenOffsetX,
                ky + 14);
        g.drawString("上", bx + kx + 25 + 10 + screenOffsetX, ky - 5, Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 77, bx + kx + 30 + 15 + screenOffsetX,
                ky + 80 + 10 + 16);
        g.drawString("下", bx + kx + 25 + 10 + screenOffsetX, ky + 80 + 10 + 14,
                Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 3 + screenOffsetX, ky + 50, bx + kx - 6 + screenOffsetX, ky + 50);
        g.drawString("左", bx + kx - 25 + screenOffsetX, ky + 50 - 10,
                Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 40, bx + kx + 30 + 15 + screenOffsetX,
                ky + 40 + 3);
        g.drawLine(bx + kx + 30 + 30 + 15 + screenOffsetX, ky + 10 + 30, bx + kx + 30 + 30 + 15
                + screenOffsetX, ky + 40 + 3);
        g.drawLine(bx + kx + 30 + 15 + screenOffsetX, ky + 10 + 30, bx + kx + 30 + 30 + 36
                + screenOffsetX, ky + 40);
        g.drawString("右", bx + kx + 30 + 30 + 38 + screenOffsetX, ky + 10 + 30 - 7,
                Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 3 + screenOffsetX, ky + 70, bx + kx - 6 + screenOffsetX, ky + 70);
        g.drawString("选择", bx + kx - 30 - 5 + screenOffsetX, ky + 70 - 10,
                Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 3 + screenOffsetX, ky + 90, bx + kx - 6 + screenOffsetX, ky + 90);
        g.drawString("开始", bx + kx - 30 - 5 + screenOffsetX, ky + 90 - 10,
                Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 30 + 30 + 27 + screenOffsetX, ky + 70, bx + kx + 30 + 30 + 27 + 9
                + screenOffsetX, ky + 70);
        g.drawString("A", bx + kx + 30 + 30 + 38 + screenOffsetX, ky + 70 - 10,
                Graphics.LEFT | Graphics.TOP);

        g.drawLine(bx + kx + 30 + 30 + 27 + screenOffsetX, ky + 90, bx + kx + 30 + 30 + 27 + 9
                + screenOffsetX, ky + 90);
        g.drawString("B", bx + kx + 30 + 30 + 38 + screenOffsetX, ky + 90 - 10,
                Graphics.LEFT | Graphics.TOP);
    }

    private void drawSaveSlots(Graphics g, int slot) {
        int bx = 0, by = 20, w = 160, h, smw = 5;
        h = LCDHEIGHT - 18;
        g.setColor(0xffffff);
        g.fillRect(bx + screenOffsetX, by, w, h);

        g.setColor(0x000000);
        // The highlight bar for the 0-based slot. The rows are 22 pixels apart.
        g.fillRect(bx + screenOffsetX + smw, by + 5 + slot * 22, w - 2 * smw, 20);

        for (int i = 0; i < 3; i++) {
            if (i == slot) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x999999);
            }
            // A blank label is filled lazily from loadSlot(i, true). If it is still blank, "(无)"
            // is shown.
            if (labels[i] == "") {
                labels[i] = loadSlot(i, true);
            }

            if (labels[i] == "") {
                g.drawString("纪 录 " + (i + 1) + " (无)", bx + screenOffsetX + smw + 5,
                        by + 4 + i * 22, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(labels[i], bx + screenOffsetX + smw + 5, by + 4 + i * 22,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

}
