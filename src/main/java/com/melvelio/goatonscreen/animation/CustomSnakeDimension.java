/*
 * Mutable width and height pair; the constructor takes width first, although the fields are
 * declared with height first.
 */
package com.melvelio.goatonscreen.animation;

public class CustomSnakeDimension {
    private int snakeHeight;
    private int snakeWidth;

    public CustomSnakeDimension(int snakeWidth, int snakeHeight){
        this.snakeHeight = snakeHeight;
        this.snakeWidth = snakeWidth;
    }

    public int getSnakeHeight() {
        return snakeHeight;
    }

    public void setSnakeHeight(int snakeHeight) {
        this.snakeHeight = snakeHeight;
    }

    public int getSnakeWidth() {
        return snakeWidth;
    }

    public void setSnakeWidth(int snakeWidth) {
        this.snakeWidth = snakeWidth;
    }
}
