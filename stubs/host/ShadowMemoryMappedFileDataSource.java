package host;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's android.util.apk.MemoryMappedFileDataSource, whose Android-only
 * DirectByteBuffer the JVM refuses: feeds the digester the same bytes, read from the file, so
 * that the platform's own APK v2/v3 signature check runs.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object realObject;

    @Implementation
    protected void feedIntoDataDigester(
            @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        long position = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The stream is left open: closing it would close the verifier's file.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume",
                ClassParameter.from(ByteBuffer.class, buffer));
    }
}
