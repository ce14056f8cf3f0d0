// Stand-in for the IDE platform: a revision of a file, by its date.
package com.intellij.openapi.vcs.history

import java.util.Date

class VcsRevisionDescription(val revisionDate: Date?)
