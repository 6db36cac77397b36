/*
 * Shifts a longitude/latitude using a grid of per-point pixel offsets read from a binary file. The
 * file begins with four little-endian ints giving the longitude and latitude range in hundredths
 * of a degree. Rows of MapWidth entries follow, each entry being two little-endian signed shorts
 * (x then y), one point per 0.01 degree. GetLonLatAfterOffset checks the range, and GetRealOffset
 * interpolates the four surrounding points that GetOffset fetches from a cached 101x101 tile in
 * gbuffer. The offset is then applied in zoom-18 Mercator pixels through LonLat2GMAbsPt and
 * GMAbsPt2LonLat.
 */
package com.app.elralio.copter.map;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChinaOffsetMap {
    /**
     * GetOffset closes and reopens this stream for every tile load, so each load reads from the
     * start of the file.
     */
    InputStream pFileIn;
    String filename;

    private class SOffsetMapFileHeader {
        int ixFromLng;
        int ixToLng;
        int iyFromLat;
        int iyToLat;
    }

    private class SOffsetXY {
        short sXOffset;
        short sYOffset;
    }

    private class SRealOffsetXY {
        double dXOffset;
        double dYOffset;
    }
    /**
     * One tile of 101 rows by 101 entries of 4 bytes, 40,804 bytes, with a row stride of 404
     * bytes.
     */
    private byte[] gbuffer;
    /**
     * Grid column of the cached tile's first point, a multiple of 100, or -1 when no tile is
     * loaded, which forces GetOffset to read.
     */
    private int ixFromX;
    private int iyFromY;
    private File fileIn;

    /** An empty grid until a file's header is read, so a missing file shifts nothing. */
    SOffsetMapFileHeader header = new SOffsetMapFileHeader();

    /**
     * gbuffer is allocated only after the header reads succeed. If the file cannot be opened,
     * gbuffer stays null, but the zero header makes GetOffset reject every position before gbuffer
     * is touched.
     */
    public ChinaOffsetMap(File file) {
        try {
            fileIn = file;
            pFileIn = new FileInputStream(fileIn);
            byte[] buffer = new byte[1];

            ixFromX = -1;
            iyFromY = -1;

            header = new SOffsetMapFileHeader();

            // 文件头为4个小端序int
            pFileIn.read(buffer);
            int b0 = buffer[0];
            pFileIn.read(buffer);
            int b1 = buffer[0];
            pFileIn.read(buffer);
            int b2 = buffer[0];
            pFileIn.read(buffer);
            int b3 = buffer[0];
            // Each byte is masked with 0xff so a negative byte does not sign-extend over the
            // higher bytes; bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000, that is 100.00
            // degrees.
            header.ixFromLng = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            pFileIn.read(buffer);
            b0 = buffer[0];
            pFileIn.read(buffer);
            b1 = buffer[0];
            pFileIn.read(buffer);
            b2 = buffer[0];
            pFileIn.read(buffer);
            b3 = buffer[0];
            header.ixToLng = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            pFileIn.read(buffer);
            b0 = buffer[0];
            pFileIn.read(buffer);
            b1 = buffer[0];
            pFileIn.read(buffer);
            b2 = buffer[0];
            pFileIn.read(buffer);
            b3 = buffer[0];
            header.iyFromLat = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            pFileIn.read(buffer);
            b0 = buffer[0];
            pFileIn.read(buffer);
            b1 = buffer[0];
            pFileIn.read(buffer);
            b2 = buffer[0];
            pFileIn.read(buffer);
            b3 = buffer[0];
            header.iyToLat = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;

            // 101*101

            gbuffer = new byte[101 * 101 * 4];

        } catch (IOException e) {
            System.out.println("读取文件出错!");
        }
    }

    /**
     * The world is 256 * 2^iLevel pixels wide; x is linear in longitude and y follows Mercator,
     * with north giving smaller y. At level 0, lon 0 and lat 0 give (128, 128), and lon 90 gives x
     * = 192. Levels above 22 overflow the int.
     */
    public void LonLat2GMAbsPt(int iLevel, double dxLon, double dyLat, int[] ixy) {
        int ulPixCnt = 1;
        double dtmp = 0;
        double dy = 0;
        for (int i = 0; i < iLevel; i++)
            ulPixCnt *= 2;
        ulPixCnt *= 256;
        ixy[0] = (int) (ulPixCnt * (dxLon + 180.0f) / 360.0f);
        if (dyLat > 0) {
            dtmp = Math.tan((90.0f + dyLat) * Math.PI / 360.0f);
            dy = Math.log(dtmp) / Math.PI;
            ixy[1] = (int) (((1.0f - dy) * ulPixCnt / 2.0f));
        } else {
            dtmp = Math.tan((90.0f + dyLat) * Math.PI / 360.0f);
            dy = Math.log(dtmp) / Math.PI;
            ixy[1] = (int) (((1.0f - dy) * ulPixCnt / 2.0f));
        }

    }

    /**
     * Here ulPixCnt is half the world width (128 * 2^iLevel), and 0.5 is added so the pixel's
     * centre is converted. At level 0, ix = 128 gives 180 * 128.5 / 128 - 180 ≈ 0.70 degrees.
     */
    public void GMAbsPt2LonLat(int iLevel, int ix, int iy, double dxyLonLat[]) {
        int ulPixCnt = 1;
        double dTemp = 0;
        for (int i = 0; i < iLevel; i++) {
            ulPixCnt *= 2;
        }
        ulPixCnt *= 128;

        dTemp = ix + 0.5f; // 象素中点
        dxyLonLat[0] = 180 * (dTemp) / (double) (ulPixCnt) - 180;

        // Only an ix past the world's right edge exceeds 180, and it is wrapped back by 360.
        if (dxyLonLat[0] > 180)
            dxyLonLat[0] -= 360;

        dxyLonLat[1] = 0;

        // Rows above the equator row use inverse Mercator directly; lower rows are mirrored into
        // the upper half and the result is negated.
        if (iy < ulPixCnt) {
            dTemp = 1.0f - (iy + 0.5f) / (double) (ulPixCnt);
            dxyLonLat[1] = 2 * 180 * Math.atan(Math.exp(Math.PI * dTemp))
                    / Math.PI - 90;
        } else {
            dTemp = (iy + 0.5f) / (double) (ulPixCnt) - 1.0f;
            dxyLonLat[1] = 2 * 180 * Math.atan(Math.exp(Math.PI * dTemp))
                    / Math.PI - 90;
            dxyLonLat[1] = -dxyLonLat[1];
        }
    }

    /**
     * Replaces the header and the file that GetOffset reads tiles from, and drops the cached tile.
     */
    public void LoadOffsetFromFile(String FilePath) {

        filename = FilePath;
        FileInputStream file;
        try {
            file = new FileInputStream(FilePath);
            BufferedInputStream bs = null;
            DataInputStream ds = null;
            bs = new BufferedInputStream(file);
            ds = new DataInputStream(bs);
            header = new SOffsetMapFileHeader();

            // The bytes are assembled by hand because DataInputStream.readInt reads big-endian,
            // while the header stores its least significant byte first.
            int b0 = ds.readByte();
            int b1 = ds.readByte();
            int b2 = ds.readByte();
            int b3 = ds.readByte();
            header.ixFromLng = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            b0 = ds.readByte();
            b1 = ds.readByte();
            b2 = ds.readByte();
            b3 = ds.readByte();
            header.ixToLng = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            b0 = ds.readByte();
            b1 = ds.readByte();
            b2 = ds.readByte();
            b3 = ds.readByte();
            header.iyFromLat = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            b0 = ds.readByte();
            b1 = ds.readByte();
            b2 = ds.readByte();
            b3 = ds.readByte();
            header.iyToLat = (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | b0 & 0xff;
            fileIn = new File(FilePath);
            ixFromX = -1;
            iyFromY = -1;
        } catch (IOException e) {
            System.out.println("读取文件出错!");
        }

    }

    LoadProgress loadProgress;

    public interface LoadProgress {
        public void LoadPrs(int iPos, int Filesize);
    }

    public void SetOnLoadProgress(LoadProgress loadPrs) {
        loadProgress = loadPrs;
    }

    /**
     * ixPos and iyPos are grid indices from the header's origin. Outside [0, MapWidth) x [0,
     * MapHeight) it returns false and leaves both offsets 0.
     */
    public boolean GetOffset(int ixPos, int iyPos, SOffsetXY rXY) {
        boolean bRetVal = false;
        rXY.sYOffset = 0;
        rXY.sXOffset = 0;
        int MapWidth = header.ixToLng - header.ixFromLng;
        int MapHeight = header.iyToLat - header.iyFromLat;
        if (ixPos >= 0 && ixPos < MapWidth) {
            if (iyPos >= 0 && iyPos < MapHeight) {
                // 仅在所在的100*100块变化时重新读取
                if (ixFromX < 0 || iyFromY < 0 || ixFromX != ixPos / 100* 100
                                || iyFromY != iyPos / 100 * 100) {

                    // Rounds down to the block start; ixPos 257 gives 200.
                    ixFromX = ixPos / 100 * 100;
                    iyFromY = iyPos / 100 * 100;
                    try {
                        if (pFileIn != null)
                            pFileIn.close();
                        pFileIn = new FileInputStream(fileIn);
                        int j = 0;

                        int iFilePos = 0;
                        int lastFilePos = 0;
                        int readsize = 0;

                        byte lnbuffer[] = new byte[100 * 4 + 4];

                        for (j = 0; j < 101; j++) {
                            // File offset of column ixFromX in row iyFromY + j after the 16-byte
                            // header; with MapWidth 500 and a tile at (200, 100), row 0 is at (100
                            // * 500 + 200) * 4 + 16 = 200,816.
                            iFilePos = (iyFromY + j) * MapWidth * 4 + ixFromX * 4
                                    + 16; // 文件头4个int
                            // After the previous read the stream sits at lastFilePos + readsize,
                            // so only the gap to the next row is skipped; the first row skips from
                            // 0.
                            pFileIn.skip((long) (iFilePos - lastFilePos - readsize));
                            lastFilePos = iFilePos;
                            // Near the end of the file only the bytes still available are read.
                            if (pFileIn.available() >= lnbuffer.length) {
                                pFileIn.read(lnbuffer);
                                readsize = lnbuffer.length;
                            } else {
                                readsize = pFileIn.available();
                                pFileIn.read(lnbuffer, 0, readsize);
                            }

                            System.arraycopy(lnbuffer, 0, gbuffer, j * 101 * 4,
                                    lnbuffer.length);
                        }

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                // read
                int iPixInx = (iyPos % 100) * 101 + ixPos % 100;
                // The entry's byte offset inside the tile; (257, 135) gives (35 * 101 + 57) * 4 =
                // 14,368.
                int iFilePos = iPixInx * 4;
                short SS = (short) gbuffer[iFilePos + 0];
                short DS = (short) gbuffer[iFilePos + 1];
                // The low byte comes first, and the short cast keeps the value signed.
                rXY.sXOffset = (short) ((DS & 0xff) << 8 | SS & 0xff);
                SS = (short) gbuffer[iFilePos + 2];
                DS = (short) gbuffer[iFilePos + 3];
                rXY.sYOffset = (short) ((DS & 0xff) << 8 | SS & 0xff);
                bRetVal = true;

            }
        }

        return bRetVal;
    }

    public boolean GetRealOffset(double dxRefLng, double dyRefLat,
                                 SRealOffsetXY rXY) {
        boolean bRetVal = false;
        double dxPos = 0;
        double dyPos = 0;
        int ixPos = 0;
        int iyPos = 0;
        // Converts degrees to fractional grid units; with iyFromLat 1800, a latitude of 18.0537
        // gives dyPos 5.37 and iyPos 5.
        dyPos = (dyRefLat - header.iyFromLat / 100.0f) * 100;
        dxPos = (dxRefLng - header.ixFromLng / 100.0f) * 100;
        ixPos = (int) dxPos;
        iyPos = (int) dyPos;
        // GetOffset
        SOffsetXY[] ofsXY = {new SOffsetXY(), new SOffsetXY(), new SOffsetXY(),
                new SOffsetXY()};
        boolean[] bRet = {false, false, false, false};
        int iTmpCnt = 0;
        for (int k = 0; k < 4; k++) {
            // k % 2 steps the column and k / 2 the row, so the corners are 0 = (x, y), 1 = (x+1,
            // y), 2 = (x, y+1) and 3 = (x+1, y+1).
            bRet[k] = GetOffset(k % 2 + ixPos, k / 2 + iyPos, ofsXY[k]);
            if (bRet[k])
                iTmpCnt++;
        }

        // If all four lookups fail, it returns false and leaves rXY untouched.
        if (iTmpCnt != 0) { // 有一个以上有数据
            // 判断Ret值
            SRealOffsetXY rfsXY_Up = new SRealOffsetXY();
            SRealOffsetXY rfsXY_Down = new SRealOffsetXY();
            boolean bUpValid = false;
            boolean bDownValid = false;
            if (bRet[0] || bRet[1]) { // 上部
                bUpValid = true;
                // With only one corner of a row present, that corner's offset is used without
                // interpolation.
                if (!bRet[0]) // 0无
                {
                    rfsXY_Up.dXOffset = ofsXY[1].sXOffset;
                    rfsXY_Up.dYOffset = ofsXY[1].sYOffset;
                } else if (!bRet[1]) // 1无
                {
                    rfsXY_Up.dXOffset = ofsXY[0].sXOffset;
                    rfsXY_Up.dYOffset = ofsXY[0].sYOffset;
                } else // 都有
                {
                    // Linear in x: at dxPos 5.25 the weights are 0.75 and 0.25, so corner offsets
                    // 8 and 12 give 9.
                    rfsXY_Up.dXOffset = ofsXY[0].sXOffset
                            * (ixPos + 1.0f - dxPos) + ofsXY[1].sXOffset
                            * (dxPos - ixPos);
                    rfsXY_Up.dYOffset = ofsXY[0].sYOffset
                            * (ixPos + 1.0f - dxPos) + ofsXY[1].sYOffset
                            * (dxPos - ixPos);
                }
            }
            if (bRet[2] || bRet[3]) { // 下部 2和3
                bDownValid = true;
                if (!bRet[2]) // 2无
                {
                    rfsXY_Down.dXOffset = ofsXY[3].sXOffset;
                    rfsXY_Down.dYOffset = ofsXY[3].sYOffset;
                } else if (!bRet[3]) // 3无
                {
                    rfsXY_Down.dXOffset = ofsXY[2].sXOffset;
                    rfsXY_Down.dYOffset = ofsXY[2].sYOffset;
                } else // 都有
                {
                    rfsXY_Down.dXOffset = ofsXY[2].sXOffset
                            * (ixPos + 1.0f - dxPos) + ofsXY[3].sXOffset
                            * (dxPos - ixPos);
                    rfsXY_Down.dYOffset = ofsXY[2].sYOffset
                            * (ixPos + 1.0f - dxPos) + ofsXY[3].sYOffset
                            * (dxPos - ixPos);
                }
            }

            // A missing row falls back to the other row; otherwise the rows are blended by the y
            // fraction, so dyPos 5.37 weights them 0.63 and 0.37.
            if (!bUpValid) {
                rXY.dXOffset = rfsXY_Down.dXOffset;
                rXY.dYOffset = rfsXY_Down.dYOffset;
            } else if (!bDownValid) {
                rXY.dXOffset = rfsXY_Up.dXOffset;
                rXY.dYOffset = rfsXY_Up.dYOffset;
            } else {
                rXY.dXOffset = rfsXY_Up.dXOffset * (iyPos + 1.0f - dyPos)
                        + rfsXY_Down.dXOffset * (dyPos - iyPos);
                rXY.dYOffset = rfsXY_Up.dYOffset * (iyPos + 1.0f - dyPos)
                        + rfsXY_Down.dYOffset * (dyPos - iyPos);
            }
            bRetVal = true;
        }

        return bRetVal;
    }

    /**
     * dxyRetLngLat needs two slots. The input is copied back unchanged when the point lies outside
     * the header range or no offset is found.
     */
    public void GetLonLatAfterOffset(double dxRefLng, double dyRefLat,
                                     double[] dxyRetLngLat) {
        SRealOffsetXY rXY = new SRealOffsetXY();
        int[] ixyAbs = new int[2];

        // The range test is inclusive at both ends, comparing in degrees.
        if (dxRefLng < header.ixFromLng / 100.f
                || dxRefLng > header.ixToLng / 100.f
                || dyRefLat < header.iyFromLat / 100.f
                || dyRefLat > header.iyToLat / 100.f) {
            dxyRetLngLat[0] = dxRefLng;
            dxyRetLngLat[1] = dyRefLat;

            return;
        }

        if (!GetRealOffset(dxRefLng, dyRefLat, rXY)) {
            // 没找到偏移，直接返回
            dxyRetLngLat[0] = dxRefLng;
            dxyRetLngLat[1] = dyRefLat;

            return;
        }

        // The offsets are zoom-18 pixel counts, truncated toward zero before being added.
        LonLat2GMAbsPt(18, dxRefLng, dyRefLat, ixyAbs);
        ixyAbs[0] += (int) rXY.dXOffset;
        ixyAbs[1] += (int) rXY.dYOffset;
        GMAbsPt2LonLat(18, ixyAbs[0], ixyAbs[1], dxyRetLngLat);

    }
}
