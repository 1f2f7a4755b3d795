/*
 * Fills FileStore entities from uploaded content and maps them to response objects. Both merge
 * methods write upload metadata onto the passed entity, wrap the bytes in a serial blob and stamp
 * the currently authenticated user as creator, then return that same entity. map copies the
 * metadata and the creator, converted by the user mapper, but not the blob data.
 */
package de.minerel.erp.service.service.mapper;

import de.minerel.erp.common.response.filestore.FileStoreCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.security.UserService;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import javax.annotation.Nonnull;
import javax.sql.rowset.serial.SerialBlob;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@Log4j2
@RequiredArgsConstructor
public class FileStoreMapper {

	private final UserService userService;

	private final UserMapper userMapper;

	@Nonnull
	public FileStore merge(@NonNull final FileStore entity,
	                       @NonNull final MultipartFile multiPartFile) throws IOException {

		// For a multipart upload, getName is the form field name, while getOriginalFilename is the
		// client's file name.
		entity.setUploadName(multiPartFile.getName());
		entity.setUploadOriginalFilename(multiPartFile.getOriginalFilename());
		entity.setUploadSize(multiPartFile.getSize());
		entity.setUploadContentType(multiPartFile.getContentType());

		// A blob creation failure is only logged: the metadata above is already set and the entity
		// keeps its previous data. An IOException from reading the upload is not caught and
		// reaches the caller.
		try {
			final Blob b = new SerialBlob(multiPartFile.getBytes());
			entity.setData(b);
		} catch (SQLException e) {
			log.error("Error saving Blob: {}", e.getMessage(), e);
		}

		// Every merge overwrites the creator with the user who is authenticated at call time.
		final User user = userService.authenticatedUser();
		entity.setCreatedByUser(user);

		return entity;
	}

	@Nonnull
	public FileStore merge(@NonNull final FileStore entity,
	                       @NonNull final String name,
	                       @NonNull final String originalName,
	                       @NonNull final String contentType,
	                       final byte[] buffer) throws IOException {

		entity.setUploadName(name);
		entity.setUploadOriginalFilename(originalName);
		// The size is derived from the buffer, so the buffer must be non-null; a 2048-byte buffer
		// records size 2048.
		entity.setUploadSize((long) buffer.length);
		entity.setUploadContentType(contentType);

		try {
			final Blob b = new SerialBlob(buffer);
			entity.setData(b);
		} catch (SQLException e) {
			log.error("Error saving Blob: {}", e.getMessage(), e);
		}

		final User user = userService.authenticatedUser();
		entity.setCreatedByUser(user);

		return entity;
	}

	@Nonnull
	public FileStoreCommon map(@NonNull final FileStore entity) {

		final FileStoreCommon common = new FileStoreCommon();

		BaseMapper.map(entity, common);

		common.setUuid(entity.getUuid());
		common.setUploadName(entity.getUploadName());
		common.setUploadContentType(entity.getUploadContentType());
		common.setUploadOriginalFilename(entity.getUploadOriginalFilename());
		common.setUploadSize(entity.getUploadSize());

		final User createdByUser = entity.getCreatedByUser();
		// A missing creator leaves createdByUser unset instead of mapping null.
		if (null != createdByUser) {
			final UserCommon createdByUserCommon = userMapper.mapUser(createdByUser);
			common.setCreatedByUser(createdByUserCommon);
		}

		return common;
	}
}
