/*
 * Defines the integer opcodes of a recorded GLES 3.0 command stream and replays the plain state
 * and object commands among them. exec takes one opcode, reads that command's arguments from the
 * buffer with relative gets, and calls the matching GLES30 function. Names of textures,
 * framebuffers, renderbuffers, programs and shaders are mapped through the GlBridge.Ids tables,
 * while all other arguments are passed as recorded. exec handles opcodes 38 through 95. For any
 * other opcode it returns false without reading, so the buffer position is left unchanged. As with
 * any GLES30 call, it must run on a thread whose GL context is current.
 */
package com.quanevan.meinfiltrator;

import android.opengl.GLES30;

import java.nio.ByteBuffer;

/**
 * Opcode catalogue of the recorded GLES3 command stream, plus the replay of
 * the plain state/object commands read from a command buffer.
 */
final class GlOps {

    /**
     * exec has no case for opcodes 1 through 23, so it returns false for them and leaves their
     * payload unread.
     */
    static final int OP_SWAP = 1, OP_GEN = 2, OP_DELETE = 3;
    static final int OP_BIND_BUFFER = 4, OP_BUFFER_DATA = 5, OP_BUFFER_SUB_DATA = 6;
    static final int OP_TEX_IMAGE_2D = 7, OP_TEX_SUB_IMAGE_2D = 8;
    static final int OP_COMPRESSED_TEX_IMAGE_2D = 9, OP_COMPRESSED_TEX_SUB_IMAGE_2D = 10;
    static final int OP_TEX_IMAGE_3D = 11, OP_TEX_SUB_IMAGE_3D = 12;
    static final int OP_COMPRESSED_TEX_IMAGE_3D = 13, OP_COMPRESSED_TEX_SUB_IMAGE_3D = 14;
    static final int OP_CREATE_SHADER = 15, OP_CREATE_PROGRAM = 16, OP_SHADER_SOURCE = 17;
    static final int OP_UNIFORM_V = 18, OP_ATTRIB_POINTER_VBO = 19;
    static final int OP_DRAW_ARRAYS = 20, OP_DRAW_ELEMENTS = 21;
    static final int OP_INVALIDATE_FB = 22, OP_BIND_ATTRIB_LOC = 23;

    /**
     * The query opcodes 24 through 37 are not handled by exec either.
     */
    static final int OP_Q_GET_STRING = 24, OP_Q_GET_INTEGERV = 25, OP_Q_GET_FLOATV = 26;
    static final int OP_Q_GET_SHADERIV = 27, OP_Q_GET_PROGRAMIV = 28;
    static final int OP_Q_SHADER_LOG = 29, OP_Q_PROGRAM_LOG = 30, OP_Q_SHADER_SOURCE = 31;
    static final int OP_Q_ACTIVE_ATTRIB = 32, OP_Q_ACTIVE_UNIFORM = 33;
    static final int OP_Q_ATTRIB_LOC = 34, OP_Q_UNIFORM_LOC = 35;
    static final int OP_Q_CHECK_FB = 36, OP_Q_READ_PIXELS = 37;

    /**
     * Each opcode from 38 through 95 has exactly one case in exec. The numbers must match the ones
     * used when the buffer was written, or every later command in the buffer would be misread.
     */
    static final int OP_glActiveTexture = 38, OP_glBlendColor = 39, OP_glBlendEquation = 40;
    static final int OP_glBlendEquationSeparate = 41, OP_glBlendFunc = 42, OP_glBlendFuncSeparate = 43;
    static final int OP_glClear = 44, OP_glClearColor = 45, OP_glClearDepthf = 46, OP_glClearStencil = 47;
    static final int OP_glColorMask = 48, OP_glCullFace = 49, OP_glDepthFunc = 50, OP_glDepthMask = 51;
    static final int OP_glDepthRangef = 52, OP_glDisable = 53, OP_glEnable = 54, OP_glFrontFace = 55;
    static final int OP_glGenerateMipmap = 56, OP_glLineWidth = 57, OP_glPixelStorei = 58;
    static final int OP_glPolygonOffset = 59, OP_glSampleCoverage = 60, OP_glScissor = 61;
    static final int OP_glStencilFunc = 62, OP_glStencilMask = 63, OP_glStencilOp = 64;
    static final int OP_glTexParameterf = 65, OP_glTexParameteri = 66;
    static final int OP_glUniform1f = 67, OP_glUniform1i = 68, OP_glViewport = 69;

    static final int OP_glVertexAttrib4f = 70, OP_glCopyTexSubImage2D = 71;
    static final int OP_glEnableVertexAttribArray = 72, OP_glDisableVertexAttribArray = 73;
    static final int OP_glBindTexture = 74, OP_glBindFramebuffer = 75, OP_glBindRenderbuffer = 76;
    static final int OP_glUseProgram = 77, OP_glAttachShader = 78, OP_glCompileShader = 79;
    static final int OP_glLinkProgram = 80, OP_glDeleteProgram = 81, OP_glDeleteShader = 82;
    static final int OP_glFramebufferRenderbuffer = 83, OP_glFramebufferTexture2D = 84;
    static final int OP_glRenderbufferStorage = 85, OP_glHint = 86;
    static final int OP_glStencilFuncSeparate = 87, OP_glStencilMaskSeparate = 88, OP_glStencilOpSeparate = 89;
    static final int OP_glVertexAttrib1f = 90, OP_glVertexAttrib2f = 91, OP_glVertexAttrib3f = 92;
    static final int OP_glDetachShader = 93, OP_glValidateProgram = 94, OP_glCopyTexImage2D = 95;

    /**
     * Apply one command. Returns false if {@code op} isn't handled here.
     */
    static boolean exec(int op, ByteBuffer c, GlBridge.Ids ids) {
        // Each case consumes exactly its own arguments with relative gets. Java evaluates call
        // arguments left to right, so inline c.getInt() and c.getFloat() calls read the fields in
        // the order written. Byte order is whatever order c is set to, and a truncated payload
        // makes the get throw BufferUnderflowException.
        switch (op) {
            // Enums, masks, texture units and attribute indices are passed as recorded. Only
            // object names are looked up in ids.
            case OP_glActiveTexture: GLES30.glActiveTexture(c.getInt()); return true;
            // The payload is four floats of 4 bytes each, 16 bytes in all, in red, green, blue,
            // alpha order.
            case OP_glBlendColor: GLES30.glBlendColor(c.getFloat(), c.getFloat(), c.getFloat(), c.getFloat()); return true;
            case OP_glBlendEquation: GLES30.glBlendEquation(c.getInt()); return true;
            case OP_glBlendEquationSeparate: GLES30.glBlendEquationSeparate(c.getInt(), c.getInt()); return true;
            case OP_glBlendFunc: GLES30.glBlendFunc(c.getInt(), c.getInt()); return true;
            case OP_glBlendFuncSeparate: GLES30.glBlendFuncSeparate(c.getInt(), c.getInt(), c.getInt(), c.getInt()); return true;
            case OP_glClear: GLES30.glClear(c.getInt()); return true;
            case OP_glClearColor: GLES30.glClearColor(c.getFloat(), c.getFloat(), c.getFloat(), c.getFloat()); return true;
            case OP_glClearDepthf: GLES30.glClearDepthf(c.getFloat()); return true;
            case OP_glClearStencil: GLES30.glClearStencil(c.getInt()); return true;
            // The four booleans are recorded as ints, and any nonzero value counts as true. For
            // example, 0, 1, 1, 0 gives red false, green true, blue true and alpha false.
            case OP_glColorMask: GLES30.glColorMask(c.getInt() != 0, c.getInt() != 0, c.getInt() != 0, c.getInt() != 0); return true;
            case OP_glCullFace: GLES30.glCullFace(c.getInt()); return true;
            case OP_glDepthFunc: GLES30.glDepthFunc(c.getInt()); return true;
            case OP_glDepthMask: GLES30.glDepthMask(c.getInt() != 0); return true;
            case OP_glDepthRangef: GLES30.glDepthRangef(c.getFloat(), c.getFloat()); return true;
            case OP_glDisable: GLES30.glDisable(c.getInt()); return true;
            case OP_glEnable: GLES30.glEnable(c.getInt()); return true;
            case OP_glFrontFace: GLES30.glFrontFace(c.getInt()); return true;
            case OP_glGenerateMipmap: GLES30.glGenerateMipmap(c.getInt()); return true;
            case OP_glLineWidth: GLES30.glLineWidth(c.getFloat()); return true;
            case OP_glPixelStorei: GLES30.glPixelStorei(c.getInt(), c.getInt()); return true;
            case OP_glPolygonOffset: GLES30.glPolygonOffset(c.getFloat(), c.getFloat()); return true;
            // The payload mixes types: a 4-byte float value, then a 4-byte int for invert, where
            // nonzero means true.
            case OP_glSampleCoverage: GLES30.glSampleCoverage(c.getFloat(), c.getInt() != 0); return true;
            case OP_glScissor: GLES30.glScissor(c.getInt(), c.getInt(), c.getInt(), c.getInt()); return true;
            case OP_glStencilFunc: GLES30.glStencilFunc(c.getInt(), c.getInt(), c.getInt()); return true;
            case OP_glStencilMask: GLES30.glStencilMask(c.getInt()); return true;
            case OP_glStencilOp: GLES30.glStencilOp(c.getInt(), c.getInt(), c.getInt()); return true;
            case OP_glTexParameterf: GLES30.glTexParameterf(c.getInt(), c.getInt(), c.getFloat()); return true;
            case OP_glTexParameteri: GLES30.glTexParameteri(c.getInt(), c.getInt(), c.getInt()); return true;
            // Uniform locations are used as recorded, without translation through ids.
            case OP_glUniform1f: GLES30.glUniform1f(c.getInt(), c.getFloat()); return true;
            case OP_glUniform1i: GLES30.glUniform1i(c.getInt(), c.getInt()); return true;
            case OP_glViewport: GLES30.glViewport(c.getInt(), c.getInt(), c.getInt(), c.getInt()); return true;
            // The payload is an int attribute index followed by four floats, 20 bytes in all. The
            // index is a raw slot number, not an object name, so it is not translated.
            case OP_glVertexAttrib4f: GLES30.glVertexAttrib4f(c.getInt(), c.getFloat(), c.getFloat(), c.getFloat(), c.getFloat()); return true;
            // The locals keep the eight ints in recorded order: target, level, destination offset
            // x,y, source corner sx,sy, then width and height.
            case OP_glCopyTexSubImage2D: {
                int target = c.getInt(), level = c.getInt();
                int x = c.getInt(), y = c.getInt(), sx = c.getInt(), sy = c.getInt(), width = c.getInt(), height = c.getInt();
                // All eight ints are passed straight through, since none of them is an object
                // name.
                GLES30.glCopyTexSubImage2D(target, level, x, y, sx, sy, width, height);
                return true;
            }
            case OP_glEnableVertexAttribArray: GLES30.glEnableVertexAttribArray(c.getInt()); return true;
            case OP_glDisableVertexAttribArray: GLES30.glDisableVertexAttribArray(c.getInt()); return true;
            // Recorded texture, framebuffer and renderbuffer ids are translated through the
            // ids tables. The target enum is read first.
            case OP_glBindTexture: GLES30.glBindTexture(c.getInt(), ids.tex.get(c.getInt())); return true;
            // Only the second int, the framebuffer name, goes through ids.fbo. The target enum is
            // passed raw.
            case OP_glBindFramebuffer: GLES30.glBindFramebuffer(c.getInt(), ids.fbo.get(c.getInt())); return true;
            case OP_glBindRenderbuffer: GLES30.glBindRenderbuffer(c.getInt(), ids.rbo.get(c.getInt())); return true;
            // The payload is a single int, the recorded program name, with no target.
            case OP_glUseProgram: GLES30.glUseProgram(ids.prog.get(c.getInt())); return true;
            // The program name is read before the shader name, so both tables are looked up in
            // that order.
            case OP_glAttachShader: GLES30.glAttachShader(ids.prog.get(c.getInt()), ids.shader.get(c.getInt())); return true;
            case OP_glCompileShader: GLES30.glCompileShader(ids.shader.get(c.getInt())); return true;
            case OP_glLinkProgram: GLES30.glLinkProgram(ids.prog.get(c.getInt())); return true;
            case OP_glDeleteProgram: GLES30.glDeleteProgram(ids.prog.get(c.getInt())); return true;
            case OP_glDeleteShader: GLES30.glDeleteShader(ids.shader.get(c.getInt())); return true;
            case OP_glFramebufferRenderbuffer:
                // The first three ints are target, attachment and renderbuffer target, and they
                // are passed raw. Only the fourth, the renderbuffer name, is translated.
                GLES30.glFramebufferRenderbuffer(c.getInt(), c.getInt(), c.getInt(), ids.rbo.get(c.getInt()));
                return true;
            case OP_glFramebufferTexture2D: {
                // The texture name is the fourth of five ints, so it is held in a local and
                // translated after all five are read, keeping level in its place as the fifth.
                int target = c.getInt(), attachment = c.getInt(), textarget = c.getInt(), texture = c.getInt(), level = c.getInt();
                GLES30.glFramebufferTexture2D(target, attachment, textarget, ids.tex.get(texture), level);
                return true;
            }
            case OP_glRenderbufferStorage:
                // The payload is target, internal format, width and height. It contains no object
                // name, so nothing is translated.
                GLES30.glRenderbufferStorage(c.getInt(), c.getInt(), c.getInt(), c.getInt());
                return true;
            case OP_glHint: GLES30.glHint(c.getInt(), c.getInt()); return true;
            case OP_glStencilFuncSeparate: GLES30.glStencilFuncSeparate(c.getInt(), c.getInt(), c.getInt(), c.getInt()); return true;
            case OP_glStencilMaskSeparate: GLES30.glStencilMaskSeparate(c.getInt(), c.getInt()); return true;
            case OP_glStencilOpSeparate:
                GLES30.glStencilOpSeparate(c.getInt(), c.getInt(), c.getInt(), c.getInt());
                return true;
            case OP_glVertexAttrib1f: GLES30.glVertexAttrib1f(c.getInt(), c.getFloat()); return true;
            case OP_glVertexAttrib2f: GLES30.glVertexAttrib2f(c.getInt(), c.getFloat(), c.getFloat()); return true;
            case OP_glVertexAttrib3f: GLES30.glVertexAttrib3f(c.getInt(), c.getFloat(), c.getFloat(), c.getFloat()); return true;
            case OP_glDetachShader: GLES30.glDetachShader(ids.prog.get(c.getInt()), ids.shader.get(c.getInt())); return true;
            case OP_glValidateProgram: GLES30.glValidateProgram(ids.prog.get(c.getInt())); return true;
            case OP_glCopyTexImage2D: {
                // Eight ints are passed raw, with border read last. The source rectangle comes
                // from the currently bound read framebuffer.
                int target = c.getInt(), level = c.getInt(), internalFormat = c.getInt();
                int x = c.getInt(), y = c.getInt(), width = c.getInt(), height = c.getInt(), border = c.getInt();
                GLES30.glCopyTexImage2D(target, level, internalFormat, x, y, width, height, border);
                return true;
            }
            // Unhandled opcodes consume nothing, so the caller can still read this command's
            // payload itself.
            default:
                return false;
        }
    }
}
