/**
 * Holds one sprite frame's left, top, right and bottom bounds, its position, frame number and base
 * Y; anchorX, anchorY and skipDraw are not set by the constructor, so they start at 0 and false.
 */
final class SpriteFrame {
    public short left, top, right, bottom;
    public short posX, posY;
    public short frameNo;
    public int baseY;
    public short anchorX, anchorY;
    public boolean skipDraw;

    SpriteFrame(short left, short top, short right, short bottom,
            short posX, short posY, short frameNo, int baseY)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.posX = posX;
        this.posY = posY;
        this.frameNo = frameNo;
        this.baseY = baseY;
    }
}
