/*
 * Accepts a multipart image upload, checks its extension against a fixed list, scales it down to a
 * width chosen by the size parameter and writes it under the image work directory with a random
 * UUID name. The response carries the stored path relative to that directory. A FlowException is
 * answered with its own Msg, and any other failure with an UNKONOW_ERROR code.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.service.ImageService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.UploadedFile;

@Controller
@Mapping("/ac/api/v1/image")
public class ImageController {
    /**
     * Matched against the uppercased extension, so "jpg" and "JPG" both pass, while a name not in
     * the list, such as "TIFF", is rejected.
     */
    private static List<String> allowUploadFormat = Arrays.asList("BMP", "JPEG", "JPG", "PNG", "GIF");
    @Inject
    ImageService imageService;

    @Post
    @Mapping(value = "/upload", multipart = true)
    public Msg upload(UploadedFile file, String size) {
        Msg m = new Msg();
        try {
            // Width caps are big 1024, middle 800, small 400 and icon 200; a null or unrecognised
            // size keeps 1024.
            int maxwidth = 1024;
            if ("big".equalsIgnoreCase(size)) {
                maxwidth = 1024;
            } else if ("middle".equalsIgnoreCase(size)) {
                maxwidth = 800;
            } else if ("small".equalsIgnoreCase(size)) {
                maxwidth = 400;
            } else if ("icon".equalsIgnoreCase(size)) {
                maxwidth = 200;
            }
            if (file == null) {
                throw new FlowException(ErrorCode.NOT_ALLOWED_IMAGE_FORMAT);
            }
            // An upload with no extension is treated as PNG, and the chosen format also becomes
            // the stored file's suffix.
            String format = file.getExtension() == null ? "PNG" : file.getExtension().toUpperCase();
            if (!allowUploadFormat.contains(format)) {
                throw new FlowException(ErrorCode.NOT_ALLOWED_IMAGE_FORMAT);
            }

            BufferedImage originalImage = ImageIO.read(file.content);
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();
            float scale = 1.0f;
            // shrink proportionally when wider than the requested size
            if (width > maxwidth) {
                width = maxwidth;
                // Example: a 2000-pixel-wide image with size "small" gets width 400 and scale 0.2,
                // which Thumbnails applies to both sides so the aspect ratio holds. An image at or
                // under the cap keeps scale 1.0 but is still re-encoded at quality 0.8.
                scale = (width * 1.0f) / originalImage.getWidth();
            }
            String filePath = Constants.image_workdir + "/" + UUID.randomUUID().toString() + "." + format;
            Thumbnails.of(originalImage)
                    .scale(scale)
                    .outputQuality(0.8f)
                    .useOriginalFormat()
                    .toFile(filePath);
            Map image = new HashMap();
            // Removes the work directory prefix so the client receives a relative path such as
            // "/<uuid>.PNG".
            image.put("path", filePath.replace(Constants.image_workdir, ""));
            m.put("image", image);
        } catch (FlowException f) {
            m = f.getMsg();
        } catch (IOException e) {
            e.printStackTrace();
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        } catch (Exception e) {
            e.printStackTrace();
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }


}
