package app.webview;

import java.nio.ByteBuffer;

import T0.g_2;
import x0.q_2;
import x0.r_2;

// Enum values are tagged 129..133 and sent as their integer code.
public class EnumMessageCodec extends r_2 {
    @Override
    public Object f(byte b, ByteBuffer byteBuffer) {
        g_2.e(byteBuffer, "buffer");
        // The tag byte arrives signed, so -127 through -123 are the tags 129 through 133 written
        // by k.
        if (b == -127) {
            Long l = (Long) e(byteBuffer);
            if (l != null) {
                // The code is read as a Long and narrowed to int before matching. A null or
                // unmatched code makes f return null instead of throwing.
                int longValue = (int) l.longValue();
                for (FileChooserMode fileChooserMode : FileChooserMode.values()) {
                    if (fileChooserMode.code == longValue) {
                        return fileChooserMode;
                    }
                }
            }
        } else if (b == -126) {
            Long l2 = (Long) e(byteBuffer);
            if (l2 != null) {
                int longValue2 = (int) l2.longValue();
                for (ConsoleMessageLevel consoleMessageLevel : ConsoleMessageLevel.values()) {
                    if (consoleMessageLevel.code == longValue2) {
                        return consoleMessageLevel;
                    }
                }
            }
        } else if (b == -125) {
            Long l3 = (Long) e(byteBuffer);
            if (l3 != null) {
                int longValue3 = (int) l3.longValue();
                for (PermissionKind permissionKind : PermissionKind.values()) {
                    if (permissionKind.code == longValue3) {
                        return permissionKind;
                    }
                }
            }
        } else if (b == -124) {
            Long l4 = (Long) e(byteBuffer);
            if (l4 != null) {
                int longValue4 = (int) l4.longValue();
                for (NavigationType navigationType : NavigationType.values()) {
                    if (navigationType.code == longValue4) {
                        return navigationType;
                    }
                }
            }
        } else if (b != -123) {
            // Any other tag falls through to the base codec, so tags outside 129..133 keep their
            // standard meaning.
            return super.f(b, byteBuffer);
        } else {
            Long l5 = (Long) e(byteBuffer);
            if (l5 != null) {
                int longValue5 = (int) l5.longValue();
                for (ResourceErrorKind resourceErrorKind : ResourceErrorKind.values()) {
                    if (resourceErrorKind.code == longValue5) {
                        return resourceErrorKind;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void k(q_2 messageWriter, Object obj) {
        if (obj instanceof FileChooserMode) {
            // These tag numbers must match the signed values tested in f. Changing only one side
            // makes values decode as the wrong enum or as null.
            messageWriter.write(129);
            // Writing the code as a Long calls k again, which takes the fallback branch and lets
            // the base codec encode the number.
            k(messageWriter, Long.valueOf((long) ((FileChooserMode) obj).code));
        } else if (obj instanceof ConsoleMessageLevel) {
            messageWriter.write(130);
            k(messageWriter, Long.valueOf((long) ((ConsoleMessageLevel) obj).code));
        } else if (obj instanceof PermissionKind) {
            messageWriter.write(131);
            k(messageWriter, Long.valueOf((long) ((PermissionKind) obj).code));
        } else if (obj instanceof NavigationType) {
            messageWriter.write(132);
            k(messageWriter, Long.valueOf((long) ((NavigationType) obj).code));
        } else if (obj instanceof ResourceErrorKind) {
            messageWriter.write(133);
            k(messageWriter, Long.valueOf((long) ((ResourceErrorKind) obj).code));
        } else {
            super.k(messageWriter, obj);
        }
    }
}
