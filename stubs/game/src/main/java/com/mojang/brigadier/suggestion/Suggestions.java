// Stand-in for brigadier's Suggestions: the texts offered from one input position.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(int start, List<String> texts) {
}
