package it.lannorio.newsengine;

/**
 * Empty abstract class with no members or behavior.
 */
@SuppressWarnings("unused")
abstract public class NewsEngineBase {
}
