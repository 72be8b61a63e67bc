// Stand-in for Mojang's DefaultVertexFormat (not the real class): the usual vertex layouts.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** POSITION_COLOR, by its plain name */
    public static final VertexFormat POSITION_COLOR = f_85815_;
    /** POSITION_COLOR_TEX */
    public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex");
    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color");
}
