/*
 * CDT stand-in (stubs/): the C model over the workspace. A C project is an open project with build
 * settings; its binaries are its ELF files, described by their ELF header.
 */
package org.eclipse.cdt.internal.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;

public class CModel extends CElement implements ICModel {

	public CModel() {
		super(ResourcesPlugin.getWorkspace().getRoot(), C_MODEL);
	}

	@Override
	public ICProject getCProject(String name) {
		return new CProject(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
	}
}

abstract class CElement extends PlatformObject implements ICElement {
	final IResource resource;
	private final int type;

	CElement(IResource resource, int type) {
		this.resource = resource;
		this.type = type;
	}

	@Override
	public boolean exists() {
		return resource.exists();
	}

	@Override
	public int getElementType() {
		return type;
	}

	@Override
	public ICProject getCProject() {
		return resource.getProject() == null ? null : new CProject(resource.getProject());
	}

	@Override
	public IPath getPath() {
		return resource.getFullPath();
	}

	@Override
	public IResource getResource() {
		return resource;
	}
}

class CProject extends CElement implements ICProject {

	CProject(IProject project) {
		super(project, C_PROJECT);
	}

	@Override
	public boolean exists() {
		return CCorePlugin.getDefault().getProjectDescription(getProject()) != null;
	}

	@Override
	public IProject getProject() {
		return (IProject) resource;
	}

	@Override
	public IBinaryContainer getBinaryContainer() {
		return new BinaryContainer(getProject());
	}
}

class BinaryContainer extends CElement implements IBinaryContainer {

	BinaryContainer(IProject project) {
		super(project, C_CCONTAINER);
	}

	@Override
	public IBinary[] getBinaries() throws CModelException {
		List<IBinary> binaries = new ArrayList<>();
		try {
			// Walks every resource of the project and keeps only files that start with the ELF
			// magic. Real CDT lists binaries through the binary parsers configured for the
			// project, so other formats such as PE or Mach-O never appear in this stub.
			resource.accept(r -> {
				byte[] header = r instanceof IFile ? elfHeader((IFile) r) : null;
				if (header != null)
					binaries.add(new Binary((IFile) r, header));
				return true;
			});
		} catch (CoreException e) {
			throw new CModelException(e, 0);
		}
		return binaries.toArray(new IBinary[0]);
	}

	/** The first 20 bytes of an ELF file (identification, type, machine); null for any other file. */
	private static byte[] elfHeader(IFile file) {
		try (InputStream in = Files.newInputStream(file.getLocation().toFile().toPath())) {
			byte[] header = in.readNBytes(20);
			return header.length == 20 && header[0] == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F'
					? header
					: null;
		} catch (IOException e) {
			return null;
		}
	}
}

class Binary extends CElement implements IBinary {
	private final byte[] header;

	Binary(IFile file, byte[] header) {
		super(file, C_BINARY);
		this.header = header;
	}

	@Override
	public String getCPU() {
		switch (half(18)) {
		case 3:
			return "x86"; //$NON-NLS-1$
		case 40:
			return "arm"; //$NON-NLS-1$
		case 62:
			return "x86_64"; //$NON-NLS-1$
		case 183:
			return "aarch64"; //$NON-NLS-1$
		default:
			return "unknown"; //$NON-NLS-1$
		}
	}

	@Override
	public boolean isLittleEndian() {
		return header[5] == 1;
	}

	/** ELF type ET_EXEC. */
	@Override
	public boolean isExecutable() {
		return half(16) == 2;
	}

	private int half(int offset) {
		int first = header[offset] & 0xff, second = header[offset + 1] & 0xff;
		return isLittleEndian() ? first | second << 8 : first << 8 | second;
	}
}
