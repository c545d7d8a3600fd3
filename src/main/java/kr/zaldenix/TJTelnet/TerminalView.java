/*
 * Draws a TerminalBuffer as a grid of colored character cells and turns keyboard and IME input
 * into byte arrays, sent as messages to a TerminalActivity.TelnetHandler. Being an EditText lets
 * the soft keyboard and Korean composition work. A typed two-byte MS949 character is held in the
 * buffer's writing slot and drawn at the cursor. The next key or character commits it as message
 * 21. The view locks TermBuffer around composition updates.
 */
package kr.zaldenix.TJTelnet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TerminalView extends EditText{
    /**
     * These are foreground palettes indexed by a 3-bit color field; FColorB is chosen when
     * attribute bit 0 is set, and BColor serves backgrounds.
     */
    private static final String[] FColor = {"#000000","#CD0000","#00CD00","#CDCD00","#0000EE","#CD00CD","#00CDCD","#E5E5E5"};
    private static final String[] FColorB= {"#7F7F7F","#FF0000","#00FF00","#FFFF00","#5C5CFF","#FF00FF","#00FFFF","#FFFFFF"};
    private static final String[] BColor = {"#000000","#CD0000","#00CD00","#CDCD00","#0000EE","#CD00CD","#00CDCD","#E5E5E5"};
    
    private Paint TermPaint = null;
    private TerminalBuffer TermBuffer = null;
    private TerminalActivity.TelnetHandler TelHandler = null;
    
    /**
     * Holds the cell height and width in pixels, width being half of height; these defaults hold
     * until resizeText runs with a buffer.
     */
    private float TextH = 8;
    private float TextW = 4;
    
    
    public TerminalView(Context context) {
        super(context);
    }
    
    public TerminalView(Context context, TerminalActivity.TelnetHandler th) {
        super(context);
        TelHandler = th;
        setBackgroundColor(Color.TRANSPARENT);
        // Keeps the EditText's own text tiny and its background transparent, since onDraw paints
        // the whole terminal after super.onDraw.
        setTextSize(1);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setImeOptions(EditorInfo.IME_ACTION_NONE);
        
        TermPaint = new Paint();
        TermPaint.setAntiAlias(true);
        TermPaint.setTypeface(Typeface.MONOSPACE);
        TermPaint.setTextSize(TextH);
        
        this.setLongClickable(false);
        this.setCursorVisible(false);
    }
    
    public void setBuffer(TerminalBuffer buf){
        TermBuffer = buf;
    }
    
    /**
     * Fits the grid to the view with each cell half as wide as tall: TextH = min(vw / cols * 2, vh
     * / rows). For 80 by 24 cells in 800 by 600 px this gives min(20, 25) = 20, so cells are 20 px
     * high and 10 px wide. It runs only from onSizeChanged.
     */
    private void resizeText(int vw,int vh){
        if( TermBuffer != null ){
            int bc = TermBuffer.getColCount();
            int br = TermBuffer.getRowCount();
            
            TextH = Math.min( (float)vw / bc * 2,
                              (float)vh / br     );
            TextW = TextH / 2;
            TermPaint.setTextSize(TextH);
        }
    }
    
    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh){
        resizeText(w,h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * Only opens the soft keyboard on press. super is not called, so EditText's own cursor and
     * selection handling never run from touch, and returning false leaves the gesture unconsumed.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event){
        if( event.getAction() == MotionEvent.ACTION_DOWN ){
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this,0);
        }
        
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Digit, D-pad and Enter keys first commit any pending composition, then send their own
        // bytes; Enter sends CR LF.
        switch(keyCode){
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                synchronized(TermBuffer){
                    if( TermBuffer.isWriting() ){
                        TelHandler.sendMessage(TelHandler.obtainMessage(21,TermBuffer.getWriting()));
                    }
                    TermBuffer.clearWriting();
                }
                // KEYCODE_0..9 are consecutive and below the D-pad codes, so KEYCODE_5 yields '5'.
                // UP, DOWN, LEFT and RIGHT are consecutive too and index "ABDC", sending the ESC [
                // A, B, D, C cursor sequences.
                if( keyCode <= KeyEvent.KEYCODE_9 ){
                    TelHandler.sendMessage(TelHandler.obtainMessage(21,new byte[]{(byte)('0' + keyCode - KeyEvent.KEYCODE_0)}));
                } else {
                    TelHandler.sendMessage(TelHandler.obtainMessage(21,new byte[]{27,'[',(byte)"ABDC".charAt(keyCode - KeyEvent.KEYCODE_DPAD_UP)}));
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                synchronized(TermBuffer){
                    if( TermBuffer.isWriting() ){
                        TelHandler.sendMessage(TelHandler.obtainMessage(21,TermBuffer.getWriting()));
                    }
                    TermBuffer.clearWriting();
                }
                TelHandler.sendMessage(TelHandler.obtainMessage(21,new byte[]{13,10}));
                return true;
            case KeyEvent.KEYCODE_DEL:
                // While composing, backspace is left to EditText, and its text change reaches
                // onTextChanged. Otherwise message 22 with no bytes is sent.
                if( TermBuffer.isWriting() ){
                    return false;
                } else {
                    TelHandler.sendMessage(TelHandler.obtainMessage(22,new byte[]{}));
                }
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Classifies each edit by net length change: 0 is a same-length replacement, -1 a deletion and
     * +1 one new character. Larger changes, such as a paste, only drop the composition and send
     * nothing.
     */
    @Override
    protected void onTextChanged(CharSequence text,int start,int lengthBefore,int lengthAfter){
        if( TermBuffer != null ){
            byte bstr[];
            switch(lengthAfter - lengthBefore){
                case 0:
                    synchronized(TermBuffer){
                        if( lengthBefore != 0 ){
                            // The last character of the replaced range becomes the new
                            // composition.
                            TermBuffer.putWriting(text.subSequence(start, start + lengthAfter).toString().substring(lengthAfter - 1));
                        } else {
                            TermBuffer.clearWriting();
                        }
                    }
                    break;
                case -1:
                    // A deletion that leaves text while nothing is composing is forwarded as
                    // message 22; otherwise it only cancels the composition.
                    if( lengthAfter > 0) {
                        if( !TermBuffer.isWriting() ){
                            TelHandler.sendMessage(TelHandler.obtainMessage(22,new byte[]{}));
                        }
                    }
                    synchronized(TermBuffer){
                        TermBuffer.clearWriting();
                    }
                    break;
                case 1:
                    synchronized(TermBuffer){
                        if( TermBuffer.isWriting() ){
                            TelHandler.sendMessage(TelHandler.obtainMessage(21,TermBuffer.getWriting()));
                        }
                        TermBuffer.clearWriting();
                    }
                    // Encodes the last inserted character. For example, 'a' gives one byte, fails
                    // the two-byte test and is sent at once as message 23. A Hangul syllable gives
                    // a pair in the Korean ranges and is held as the composition instead.
                    bstr = Encoding.toMS949KR(text.subSequence(start, start + lengthAfter).toString().substring(lengthAfter - 1));
                    if( !Encoding.isMS949KR(bstr) ){
                        TelHandler.sendMessage(TelHandler.obtainMessage(23,bstr));
                    } else {
                        synchronized(TermBuffer){
                            TermBuffer.putWriting(bstr);
                        }
                    }
                    break;
                default:
                    synchronized(TermBuffer){
                        TermBuffer.clearWriting();
                    }
                    break;
            }
        }
    }
    
    /**
     * Fills the view with BColor[0], then makes two passes over every cell: backgrounds first,
     * text second.
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if( TermBuffer != null ){
            int bc = TermBuffer.getColCount();
            int br = TermBuffer.getRowCount();
            
            TermPaint.setColor(Color.parseColor(BColor[0]));
            canvas.drawRect(0, 0, this.getWidth(),this.getHeight(), TermPaint);

            RectF FRect = new RectF(0,0,TextW,TextH);
            int att,bci;
            for(int r=0;r<br;r++){
                for(int c=0;c<bc;c++){
                    att = TermBuffer.getAtt(r, c);
                    // Bits 8-10 hold the background index and bits 4-6 the foreground. The cursor
                    // cell and cells with bit 2 set swap to 7 minus the index, so background 0
                    // under the cursor becomes 7.
                    bci = (att & 0x0700) >> 8;
                    if( TermBuffer.isCursor(r,c) || (att & 0x0004) != 0 ){
                        bci = 7 - bci;
                    }
                    if( bci != 0 ){
                        // Draw Background
                        TermPaint.setColor(Color.parseColor(BColor[bci]));
                        FRect.offsetTo(c * TextW + 1, r * TextH + 5);
                        // A composition or two-byte Korean character at the cursor spans two
                        // columns, so two rects are drawn and the next column is skipped.
                        if( TermBuffer.isCursor(r, c) && ( TermBuffer.isWriting() || Encoding.isMS949KR(TermBuffer.getCharMS949(r, c)) ) ){
                            canvas.drawRect(FRect, TermPaint);
                            FRect.offset(TextW, 0);
                            canvas.drawRect(FRect, TermPaint);
                            c++;
                        } else {
                            canvas.drawRect(FRect,TermPaint);
                        }
                    }
                }
            }
            int fci;
            for(int r=0;r<br;r++){
                for(int c=0;c<bc;c++){
                    att = TermBuffer.getAtt(r, c);
                    fci = (att & 0x0070) >> 4;
                    if( TermBuffer.isCursor(r,c) || (att & 0x0004) != 0 ){
                        fci = 7 - fci;
                    }
                    if( (att & 0x01) != 0 ){
                        TermPaint.setColor(Color.parseColor(FColorB[fci]));
                    } else {
                        TermPaint.setColor(Color.parseColor(FColor [fci]));
                    }
                    byte msChar[];
                    if( TermBuffer.isWriting() && TermBuffer.isCursor(r,c) ){
                        msChar = TermBuffer.getWriting();
                    } else {
                        msChar = TermBuffer.getCharMS949(r,c);
                    }
                    // A two-byte Korean character is drawn once, and c skips the second column it
                    // fills. Anything else draws its first byte as a char, on baseline (r + 1) *
                    // TextH; at the cursor a pending composition replaces the stored character.
                    if( Encoding.isMS949KR(msChar) ){
                        canvas.drawText(Encoding.fromMS949KR(msChar),c * TextW,(r + 1) * TextH,TermPaint);
                        c++;
                    } else {
                        canvas.drawText(String.valueOf( (char)msChar[0] ), c * TextW, (r + 1) * TextH,TermPaint);
                    }
                }
            }
        }
    }
}
