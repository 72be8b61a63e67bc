// Stand-in for Brigadier's Suggestions (not the real library): the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> texts) {
}
