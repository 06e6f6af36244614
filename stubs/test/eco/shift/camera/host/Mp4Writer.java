// Part of the media recorder stand-in (ShadowFileMediaRecorder): writes an MP4 holding one H.264
// baseline video track of mid-grey frames, an IDR frame (every macroblock DC-predicted, no
// residual) followed by skipped P frames, so any size and length stays a few kilobytes; and reads
// back what a player shows of one.
package eco.shift.camera.host;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Mp4Writer {

    private static final int PROFILE_BASELINE = 66;
    private static final int LEVEL_5_1 = 51;

    private Mp4Writer() {
    }

    static byte[] write(int width, int height, int frameRate, int frames, int rotation) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        byte[] sps = nal(0x67, sps(width, height, mbWidth, mbHeight));
        byte[] pps = nal(0x68, pps());
        byte[][] samples = new byte[frames][];
        samples[0] = nal(0x65, idrSlice(mbWidth * mbHeight));
        for (int i = 1; i < frames; i++) {
            samples[i] = nal(0x41, skippedPSlice(mbWidth * mbHeight, i));
        }

        Box ftyp = new Box("ftyp").text("isom").u32(0x200).text("isom").text("iso2").text("avc1")
                .text("mp41");
        Box mdat = new Box("mdat");
        for (byte[] sample : samples) {
            mdat.u32(sample.length).bytes(sample);
        }
        // stsc puts every sample in one chunk, and stco points it just past the 8-byte mdat header
        // that follows ftyp, so mdat must stay the second box written out.
        int chunkOffset = ftyp.size() + 8;
        // The playing time is cut to whole milliseconds: 10 frames at 30 fps give 10000 / 30 = 333
        // ms. mvhd stores it against a timescale of 1000, so read returns 333 too; mdhd instead
        // counts frames against frameRate.
        long durationMs = frames * 1000L / frameRate;

        Box stsz = new Box("stsz").u32(0).u32(0).u32(frames);
        for (byte[] sample : samples) {
            stsz.u32(4 + sample.length);
        }
        Box avcC = new Box("avcC").u8(1).u8(PROFILE_BASELINE).u8(0xC0).u8(LEVEL_5_1).u8(0xFF)
                .u8(0xE1).u16(sps.length).bytes(sps).u8(1).u16(pps.length).bytes(pps);
        Box avc1 = new Box("avc1").zeros(6).u16(1).zeros(16).u16(width).u16(height)
                .u32(0x00480000).u32(0x00480000).u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF)
                .box(avcC);
        Box stbl = new Box("stbl")
                .box(new Box("stsd").u32(0).u32(1).box(avc1))
                .box(new Box("stts").u32(0).u32(1).u32(frames).u32(1))
                .box(new Box("stss").u32(0).u32(1).u32(1))
                .box(new Box("stsc").u32(0).u32(1).u32(1).u32(frames).u32(1))
                .box(stsz)
                .box(new Box("stco").u32(0).u32(1).u32(chunkOffset));
        Box minf = new Box("minf")
                .box(new Box("vmhd").u32(1).zeros(8))
                .box(new Box("dinf").box(new Box("dref").u32(0).u32(1).box(new Box("url ").u32(1))))
                .box(stbl);
        Box mdia = new Box("mdia")
                .box(new Box("mdhd").u32(0).u32(0).u32(0).u32(frameRate).u32(frames).u16(0x55C4)
                        .u16(0))
                .box(new Box("hdlr").u32(0).u32(0).text("vide").zeros(12).text("VideoHandle")
                        .u8(0))
                .box(minf);
        Box tkhd = new Box("tkhd").u32(3).u32(0).u32(0).u32(1).u32(0).u32((int) durationMs)
                .zeros(8).u16(0).u16(0).u16(0).u16(0).matrix(rotation)
                .u32(width << 16).u32(height << 16);
        Box mvhd = new Box("mvhd").u32(0).u32(0).u32(0).u32(1000).u32((int) durationMs)
                .u32(0x00010000).u16(0x0100).zeros(10).matrix(0).zeros(24).u32(2);
        Box moov = new Box("moov").box(mvhd).box(new Box("trak").box(tkhd).box(mdia));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ftyp.writeTo(out);
        mdat.writeTo(out);
        moov.writeTo(out);
        return out.toByteArray();
    }

    /**
     * {width, height, playing time in ms} of an MP4 written here, the size as shown, turned by the
     * track's rotation.
     */
    static int[] read(byte[] mp4) {
        // read takes fixed offsets from the first "tkhd" and "mvhd" byte runs, which fit only the
        // version-0 boxes written above (width and height at tkhd+80 and +84, the first matrix
        // entry at tkhd+44, the timescale at mvhd+16 and the duration at mvhd+20); it does not
        // walk the box tree as a general MP4 parser does. Example: a 1920x1080 track written with
        // rotation 90 reads back as {1080, 1920, ...}.
        ByteBuffer b = ByteBuffer.wrap(mp4);
        int tkhd = indexOf(mp4, "tkhd");
        int mvhd = indexOf(mp4, "mvhd");
        int width = b.getInt(tkhd + 80) >>> 16;
        int height = b.getInt(tkhd + 84) >>> 16;
        // A quarter turn has 0 as the matrix's first entry.
        boolean turned = b.getInt(tkhd + 44) == 0;
        return new int[]{turned ? height : width, turned ? width : height,
                (int) (b.getInt(mvhd + 20) * 1000L / b.getInt(mvhd + 16))};
    }

    /**
     * Where the type of the first box of this type is.
     */
    private static int indexOf(byte[] mp4, String type) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + 4 <= mp4.length; i++) {
            if (Arrays.equals(mp4, i, i + 4, name, 0, 4)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No " + type + " box");
    }

    private static byte[] sps(int width, int height, int mbWidth, int mbHeight) {
        Bits b = new Bits();
        b.u(8, PROFILE_BASELINE).u(8, 0xC0).u(8, LEVEL_5_1);
        b.ue(0);            // seq_parameter_set_id
        b.ue(0);            // log2_max_frame_num_minus4: frame_num has 4 bits
        b.ue(2);            // pic_order_cnt_type 2: output order is decoding order
        b.ue(1);            // max_num_ref_frames
        b.u(1, 0);          // gaps_in_frame_num_value_allowed_flag
        b.ue(mbWidth - 1);
        b.ue(mbHeight - 1);
        b.u(1, 1);          // frame_mbs_only_flag
        b.u(1, 1);          // direct_8x8_inference_flag
        int cropRight = (mbWidth * 16 - width) / 2;
        int cropBottom = (mbHeight * 16 - height) / 2;
        if (cropRight > 0 || cropBottom > 0) {
            b.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        } else {
            b.u(1, 0);
        }
        b.u(1, 0);          // vui_parameters_present_flag
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0);      // pic and seq parameter set ids
        b.u(1, 0);          // CAVLC
        b.u(1, 0);          // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);            // num_slice_groups_minus1
        b.ue(0).ue(0);      // num_ref_idx_l0/l1_default_active_minus1
        b.u(1, 0).u(2, 0);  // no weighted prediction
        b.se(0).se(0).se(0); // pic_init_qp/qs_minus26, chroma_qp_index_offset
        b.u(1, 1);          // deblocking_filter_control_present_flag
        b.u(1, 0).u(1, 0);  // constrained_intra_pred_flag, redundant_pic_cnt_present_flag
        return b.trailing();
    }

    private static byte[] idrSlice(int macroblocks) {
        Bits b = new Bits();
        b.ue(0);            // first_mb_in_slice
        b.ue(7);            // slice_type: I, all slices
        b.ue(0);            // pic_parameter_set_id
        b.u(4, 0);          // frame_num
        b.ue(0);            // idr_pic_id
        b.u(1, 0).u(1, 0);  // no_output_of_prior_pics_flag, long_term_reference_flag
        b.se(0);            // slice_qp_delta
        b.ue(1);            // disable_deblocking_filter_idc
        for (int i = 0; i < macroblocks; i++) {
            b.ue(3);        // mb_type I_16x16, DC prediction, no coded block
            b.ue(0);        // intra_chroma_pred_mode DC
            b.se(0);        // mb_qp_delta
            b.u(1, 1);      // Intra16x16DCLevel coeff_token: no coefficient
        }
        return b.trailing();
    }

    private static byte[] skippedPSlice(int macroblocks, int frame) {
        Bits b = new Bits();
        b.ue(0);            // first_mb_in_slice
        b.ue(5);            // slice_type: P, all slices
        b.ue(0);            // pic_parameter_set_id
        b.u(4, frame % 16); // frame_num
        b.u(1, 0);          // num_ref_idx_active_override_flag
        b.u(1, 0);          // ref_pic_list_modification_flag_l0
        b.u(1, 0);          // adaptive_ref_pic_marking_mode_flag
        b.se(0);            // slice_qp_delta
        b.ue(1);            // disable_deblocking_filter_idc
        b.ue(macroblocks);  // mb_skip_run: the whole picture repeats the previous one
        return b.trailing();
    }

    /**
     * NAL unit with its header byte, start-code emulation prevented.
     */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros == 2 && (value & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static final class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | ((value >>> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            u(length - 1, 0);
            return u(length, code);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        byte[] trailing() {
            u(1, 1);
            while (mCount != 0) {
                u(1, 0);
            }
            return mOut.toByteArray();
        }
    }

    private static final class Box {
        private final String mType;
        private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

        Box(String type) {
            mType = type;
        }

        Box u8(int value) {
            mBody.write(value);
            return this;
        }

        Box u16(int value) {
            return u8(value >>> 8).u8(value);
        }

        Box u32(int value) {
            return u16(value >>> 16).u16(value);
        }

        Box zeros(int count) {
            for (int i = 0; i < count; i++) {
                mBody.write(0);
            }
            return this;
        }

        Box bytes(byte[] data) {
            mBody.write(data, 0, data.length);
            return this;
        }

        Box text(String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Display matrix turning the picture clockwise by the rotation, as players apply it.
         */
        Box matrix(int rotation) {
            int one = 0x10000;
            int a = one, b = 0, c = 0, d = one;
            switch ((rotation % 360 + 360) % 360) {
                case 90:
                    a = 0; b = one; c = -one; d = 0;
                    break;
                case 180:
                    a = -one; d = -one;
                    break;
                case 270:
                    a = 0; b = -one; c = one; d = 0;
                    break;
                default:
                    break;
            }
            return u32(a).u32(b).u32(0).u32(c).u32(d).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        Box box(Box child) {
            child.writeTo(mBody);
            return this;
        }

        int size() {
            return 8 + mBody.size();
        }

        void writeTo(ByteArrayOutputStream out) {
            int size = size();
            out.write(size >>> 24);
            out.write(size >>> 16);
            out.write(size >>> 8);
            out.write(size);
            out.write(mType.getBytes(StandardCharsets.US_ASCII), 0, 4);
            out.write(mBody.toByteArray(), 0, mBody.size());
        }
    }
}
