/*
 * Holds a fixed grid of character bytes and attribute ints with a cursor, and offers the editing
 * steps a terminal stream needs. These are writing with wrap, line feeds that scroll at the
 * bottom, cursor moves, clears, attribute changes, and cursor save and restore. CurCol may rest at
 * ColCount after the last column is written; the next putChar wraps then, and readers clamp it to
 * the last column. Attributes keep the foreground in bits 4 to 6 and the background in bits 8 to
 * 10. Korean characters sit as their two MS949 bytes in adjacent cells and are paired again on
 * read.
 */
package kr.zaldenix.TJTelnet;

public class TerminalBuffer {
    private static final int DEFAULT_ATT = 0x0070;   // white on black
    
    private int ColCount;
    private int RowCount;
    private byte[][] Chars;
    private int[][] Atts;
    
    private int CurRow = 0;
    private int CurCol = 0;
    private int CurAtt = DEFAULT_ATT;
    
    private int SavedRow = 0;
    private int SavedCol = 0;
    private int SavedAtt = DEFAULT_ATT;
    
    private byte[] Writing = null;
    
    public TerminalBuffer(int cols, int rows){
        ColCount = cols;
        RowCount = rows;
        Chars = new byte[rows][cols];
        Atts = new int[rows][cols];
        clearRows(0, rows);
    }
    
    public int getColCount(){
        return ColCount;
    }
    
    public int getRowCount(){
        return RowCount;
    }
    
    public boolean isCursor(int r, int c){
        // A cursor resting at ColCount after the last column is shown on the last column.
        return r == CurRow && c == Math.min(CurCol, ColCount - 1);
    }
    
    public int getAtt(int r, int c){
        return Atts[r][c];
    }
    
    public byte[] getCharMS949(int r, int c){
        // Two cells are paired only when both exist and Encoding accepts them as one character; in
        // the last column a single byte is returned.
        if( c + 1 < ColCount ){
            byte[] pair = {Chars[r][c], Chars[r][c+1]};
            if( Encoding.isMS949KR(pair) ){
                return pair;
            }
        }
        return new byte[]{Chars[r][c]};
    }
    
    public void putChar(int ch){
        // Wrap is deferred: after 80 characters on an 80-column row CurCol is 80, and only the
        // 81st character moves to column 0 of the next line.
        if( CurCol >= ColCount ){
            cr();
            nextLine();
        }
        Chars[CurRow][CurCol] = (byte)ch;
        Atts[CurRow][CurCol] = CurAtt;
        CurCol++;
    }
    
    public void cr(){
        CurCol = 0;
    }
    
    public void nextLine(){
        if( CurRow < RowCount - 1 ){
            CurRow++;
        } else {
            // On the bottom row the content moves up one row instead, and the cursor stays on the
            // last row.
            shiftRows(1);
        }
    }
    
    public void moveCursor(int dx, int dy){
        // Moves from the clamped column, so a cursor resting at 80 of 80 columns that moves left
        // by one lands on column 78.
        setCursor(CurRow + dy, Math.min(CurCol, ColCount - 1) + dx);
    }
    
    public void setCursor(int row, int col){
        CurRow = Math.max(0, Math.min(row, RowCount - 1));
        CurCol = Math.max(0, Math.min(col, ColCount - 1));
    }
    
    public void clear(int n){
        // Each clear includes the cursor cell, and cleared cells take the current attribute, not
        // the default.
        int col = Math.min(CurCol, ColCount - 1);
        switch(n){
            case 0:     // whole screen
                clearRows(0, RowCount);
                break;
            case 1:     // cursor to end of screen
                clearRow(CurRow, col, ColCount);
                clearRows(CurRow + 1, RowCount);
                break;
            case 2:     // start of screen to cursor
                clearRows(0, CurRow);
                clearRow(CurRow, 0, col + 1);
                break;
            case 3:     // cursor to end of line
                clearRow(CurRow, col, ColCount);
                break;
            case 4:     // start of line to cursor
                clearRow(CurRow, 0, col + 1);
                break;
            case 5:     // whole line
                clearRow(CurRow, 0, ColCount);
                break;
        }
    }
    
    public void setAtt(int n){
        if( n == 0 ){
            CurAtt = DEFAULT_ATT;
        } else if( n == 1 ){
            CurAtt |= 0x01;
        } else if( n == 7 ){
            CurAtt |= 0x04;
        } else if( n >= 30 && n <= 37 ){
            // A colour code replaces only its three bits and leaves 0x01 and 0x04 set. For 1;31;44
            // starting from 0x0070 the value goes to 0x0071, then 0x0011, then 0x0411.
            CurAtt = (CurAtt & ~0x0070) | ((n - 30) << 4);
        } else if( n >= 40 && n <= 47 ){
            CurAtt = (CurAtt & ~0x0700) | ((n - 40) << 8);
        }
    }
    
    public void saveCursorAtt(){
        SavedRow = CurRow;
        SavedCol = CurCol;
        SavedAtt = CurAtt;
    }
    
    public void restoreCursorAtt(){
        CurRow = SavedRow;
        CurCol = SavedCol;
        CurAtt = SavedAtt;
    }
    
    public void scroll(int n){
        // Positive n moves the content down n rows and opens blank rows at the top.
        shiftRows(-n);
    }
    
    public void putWriting(String str){
        Writing = Encoding.toMS949KR(str);
    }
    
    public void putWriting(byte[] str){
        Writing = str;
    }
    
    public byte[] getWriting(){
        return Writing;
    }
    
    public boolean isWriting(){
        return Writing != null;
    }
    
    public void clearWriting(){
        Writing = null;
    }
    
    private void shiftRows(int n){     // content moves up n rows, down where n < 0
        // Clamped to ±RowCount; a full shift maps each row onto itself and then clears all of
        // them.
        n = Math.max(-RowCount, Math.min(n, RowCount));
        byte[][] chars = new byte[RowCount][];
        int[][] atts = new int[RowCount][];
        for(int r=0;r<RowCount;r++){     // the rows that leave come back as the new ones
            // floorMod keeps the index in range for negative n: with 24 rows and n = -1, new row 0
            // is old row 23, which is then cleared.
            chars[r] = Chars[Math.floorMod(r + n, RowCount)];
            atts[r] = Atts[Math.floorMod(r + n, RowCount)];
        }
        Chars = chars;
        Atts = atts;
        if( n > 0 ){
            clearRows(RowCount - n, RowCount);
        } else {
            clearRows(0, -n);
        }
    }
    
    private void clearRows(int from, int to){
        for(int r=from;r<to;r++){
            clearRow(r, 0, ColCount);
        }
    }
    
    private void clearRow(int r, int from, int to){
        for(int c=from;c<to;c++){
            Chars[r][c] = ' ';
            Atts[r][c] = CurAtt;
        }
    }
}
